/*
 * One render-queue entry: a packed 32-bit key plus a data word and an optional drawable. compareTo
 * orders entries by key.
 */
package valrarix.canabalt.engine;

public class RendererInput extends ObjectPool.Poolable implements Comparable<RendererInput> {
	public static class Pool extends ObjectPool<RendererInput> {
		public Pool(int size) {
			super(size);
		}

		@Override
		public RendererInput reserve() {
			RendererInput obj = super.reserve();
			// A reserved entry has key 0, which reads as command CMD_NONE, and no case in
			// onDrawFrame's switch runs for it.
			obj.key = 0;
			obj.data = 0;
			obj.drawable = null;
			return obj;
		}

		@Override
		protected RendererInput createObject() {
			return new RendererInput();
		}
	}

	public int getCommand() {
		// With bit 0x01000000 clear the low byte holds a command, so key 0x00000003 is
		// CMD_GL_CLEARCOLOR; with the bit set the entry is a draw.
		return isCommand() ? (key & maskCmd) : CMD_DRAW;
	}

	public boolean isCommand() {
		return 0 == (key & drawableMask);
	}

	public int getMaterial() {
		// Opaque draws (bit 0x00800000 clear) keep the material in bits 16–22, so 0x01050000 gives
		// 5; transparent draws keep it in the low 7 bits.
		return (0 == (key & opacityMask)) ? ((key & maskMatOpaque) >> 16) : (key & maskMatTrans);
	}

	@Override
	public int compareTo(RendererInput rhs) {
		// The subtraction cannot overflow as long as bit 31 (maskUnused) stays clear, since both
		// keys are then non-negative.
		return key - rhs.key;
	}

	public int key;
	public int data;
	public RendererDrawable drawable;

	protected final int maskUnused = 0x80000000;
	protected final int phaseMask = 0x70000000;
	protected final int sequenceMask = 0x0E000000;
	protected final int drawableMask = 0x01000000;
	protected final int maskCmdNum = 0x00FFFF00;
	protected final int maskCmd = 0x000000FF;
	protected final int opacityMask = 0x00800000;
	protected final int maskMatOpaque = 0x007F0000;
	protected final int maskDepthOpaque = 0x0000FFFF;
	protected final int maskDepthTrans = 0x007FFF80;
	protected final int maskMatTrans = 0x0000007F;

	public static final byte CMD_NONE = 0x00;
	public static final byte CMD_DRAW = 0x01;
	public static final byte CMD_GL_CLEAR = 0x02;
	public static final byte CMD_GL_CLEARCOLOR = 0x03;
	public static final byte CMD_GL_DEPTHWRITE = 0x04;
	public static final byte CMD_GL_DITHER = 0x05;

	private static final int phasePos = 28;
	private static final int seqPos = 25;
	private static final int cmdPos = 24;
}
