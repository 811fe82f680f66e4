package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * Playback state of a mesh animation, read when the mesh is drawn: the current frame, the frame it
 * blends toward and by how much, and for skinned meshes the bone pose as one quaternion and one
 * position (4 floats each) per bone. A new player rests on frame 0 with no bones.
 */
public class AnimPlayer
{
	private int currentFrame;
	private int blendFrame;
	private float blendFrameAmount;
	private int numBones;
	private FloatBuffer quatBuffer;
	private FloatBuffer posBuffer;

	public int getCurrentFrame() { return this.currentFrame; }
	public int getBlendFrame() { return this.blendFrame; }
	public float getBlendFrameAmount() { return this.blendFrameAmount; }
	public int getBufferNumBones() { return this.numBones; }
	public FloatBuffer getCurrentQuatBuffer() { return this.quatBuffer; }
	public FloatBuffer getCurrentPosBuffer() { return this.posBuffer; }
}
