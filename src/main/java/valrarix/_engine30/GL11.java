package valrarix._engine30;

/**
 * OpenGL ES 1.1 constants (GL_FLOAT, GL_BYTE, GL_TRIANGLES...) for the mesh code.
 */
public interface GL11 extends javax.microedition.khronos.opengles.GL11
{
}
