/*
 * Forwards each instance method unchanged to the GLES20 static call of the same name, so every
 * call acts on the context current on the calling thread and must run on the render thread. Only
 * the two parameter queries add work, copying a one-int result into the caller's IntBuffer. The
 * constants are the GLES20 values, numerically equal to those in GL15 (34962, 34963, 35044).
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * OpenGL ES 2.0 calls as instance methods, so the engine reaches GL through GL20.gl and a test can
 * put another implementation there. The render thread sets gl when it makes a context current.
 */
public class GL20
{
	public static final int GL_FLOAT = GLES20.GL_FLOAT;
	public static final int GL_ARRAY_BUFFER = GLES20.GL_ARRAY_BUFFER;
	public static final int GL_ELEMENT_ARRAY_BUFFER = GLES20.GL_ELEMENT_ARRAY_BUFFER;
	public static final int GL_STATIC_DRAW = GLES20.GL_STATIC_DRAW;

	/**
	 * Starts as a default instance; RendererThread builds one only when this is null at context
	 * creation, so a replacement assigned before then stays in use.
	 */
	public static GL20 gl = new GL20();

	/**
	 * True when the current context offers half-float vertex attributes.
	 */
	public boolean isOESHalfFloatSupported()
	{
		// Asked afresh on every call, so the answer follows the context current now; with no
		// current context glGetString yields null and this returns false. The test is a substring
		// match on the extension list.
		String ext = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		return ext != null && ext.contains("GL_OES_vertex_half_float");
	}

	public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
	public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
	public void glBindBuffer(int target, int buffer) { GLES20.glBindBuffer(target, buffer); }
	public void glBlendFunc(int sfactor, int dfactor) { GLES20.glBlendFunc(sfactor, dfactor); }
	/**
	 * size counts bytes, not elements: a buffer of 100 floats needs 400.
	 */
	public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
	public void glBufferSubData(int target, int offset, int size, Buffer data) { GLES20.glBufferSubData(target, offset, size, data); }
	public void glClear(int mask) { GLES20.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { GLES20.glClearColor(red, green, blue, alpha); }
	public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
	public int glCreateProgram() { return GLES20.glCreateProgram(); }
	public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
	public void glCullFace(int mode) { GLES20.glCullFace(mode); }
	public void glDeleteBuffers(int n, IntBuffer buffers) { GLES20.glDeleteBuffers(n, buffers); }
	public void glDeleteProgram(int program) { GLES20.glDeleteProgram(program); }
	public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
	public void glDepthFunc(int func) { GLES20.glDepthFunc(func); }
	public void glDepthMask(boolean flag) { GLES20.glDepthMask(flag); }
	public void glDetachShader(int program, int shader) { GLES20.glDetachShader(program, shader); }
	public void glDisable(int cap) { GLES20.glDisable(cap); }
	public void glDisableVertexAttribArray(int index) { GLES20.glDisableVertexAttribArray(index); }
	public void glDrawArrays(int mode, int first, int count) { GLES20.glDrawArrays(mode, first, count); }
	/**
	 * offset is a byte offset into the bound GL_ELEMENT_ARRAY_BUFFER and type sets the index
	 * width, so with unsigned shorts the third triangle starts at offset 12.
	 */
	public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
	public void glEnable(int cap) { GLES20.glEnable(cap); }
	public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
	public void glFinish() { GLES20.glFinish(); }
	public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
	public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }
	public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
	/**
	 * GLES20 fills a one-int array, and the value is then written with an absolute put at
	 * params.position(), so exactly one int is stored and the position does not move. For
	 * GL_LINK_STATUS a linked program leaves 1 there, a failed link 0.
	 */
	public void glGetProgramiv(int program, int pname, IntBuffer params) { int[] value = new int[1]; GLES20.glGetProgramiv(program, pname, value, 0); params.put(params.position(), value[0]); }
	public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
	/**
	 * Same one-int copy as glGetProgramiv; GL_COMPILE_STATUS leaves 1 or 0 at params.position().
	 */
	public void glGetShaderiv(int shader, int pname, IntBuffer params) { int[] value = new int[1]; GLES20.glGetShaderiv(shader, pname, value, 0); params.put(params.position(), value[0]); }
	public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
	public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
	public void glShaderSource(int shader, String string) { GLES20.glShaderSource(shader, string); }
	public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
	public void glUniform2f(int location, float x, float y) { GLES20.glUniform2f(location, x, y); }
	public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
	public void glUniform4f(int location, float x, float y, float z, float w) { GLES20.glUniform4f(location, x, y, z, w); }
	public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
	public void glUniform1fv(int location, int count, FloatBuffer v) { GLES20.glUniform1fv(location, count, v); }
	public void glUniform2fv(int location, int count, FloatBuffer v) { GLES20.glUniform2fv(location, count, v); }
	public void glUniform3fv(int location, int count, FloatBuffer v) { GLES20.glUniform3fv(location, count, v); }
	public void glUniform4fv(int location, int count, FloatBuffer v) { GLES20.glUniform4fv(location, count, v); }
	public void glUniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) { GLES20.glUniformMatrix4fv(location, count, transpose, value); }
	/**
	 * Reads attribute data from the buffer bound to GL_ARRAY_BUFFER, with offset and stride in
	 * bytes: interleaved position and normal of 3 floats each give stride 24 and normal offset 12.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset); }
	/**
	 * Points at client memory instead, which GLES20 requires to be a direct buffer such as those
	 * Utility.newByteBuffer makes.
	 */
	public void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) { GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr); }
}
