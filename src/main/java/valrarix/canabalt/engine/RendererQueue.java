/*
 * Collects one frame's render instructions in a fixed array and tags each with a 32-bit sort key.
 * It then orders them by key and hands them out in that order. Draws and commands both get the
 * current phase in bits 28 and up and the sequence in bits 25–27, so anything submitted in an
 * earlier phase or sequence sorts first. Instructions and drawables come from pools owned here.
 * Callers reserve a drawable, submit, call sort, drain with next and pass each instruction to
 * recycle.
 */
package valrarix.canabalt.engine;

public class RendererQueue {
    private static final int phasePos = 28;
    private static final int seqPos = 25;
    private static final int transPos = 23;
    private static final int drawPos = 24;
    private static final int cmdNumPos = 8;
    /**
     * Draw keys carry bit 24 and command keys never do, so within one phase and sequence every
     * command sorts ahead of every draw.
     */
    private static final int drawKey = 1 << drawPos;
    private static final int transKey = 1 << transPos;
    
    /**
     * Instructions stay in submission order until sort reorders them in place; queueCount is the
     * number filled and pollIndex is the slot next returns.
     */
    private final RendererInput[] queue;
    private int queueCount;
    private int pollIndex;
    
    private int commandCount;
    private int sequence;
    private int seqKey;
    private int phase;
    private int phaseKey;
    
    private final RendererInput.Pool instructionPool;
    private final RendererDrawable.Pool drawablePool;
    private final RendererDrawableInstanced.Pool instancePool;
    
    public RendererQueue(int capacity) {
        queue = new RendererInput[capacity];

        instructionPool = new RendererInput.Pool(capacity);
        drawablePool = new RendererDrawable.Pool(capacity);
        instancePool = new RendererDrawableInstanced.Pool(20);
        
        clear();
    }
    
    public void clear() {
        resetPhase(0);
        pollIndex = 0;
        queueCount = 0;
    }
    
    public RendererDrawable reserveDrawable() {
        return drawablePool.reserve();
    }
    
    public RendererDrawableInstanced reserveDrawableInstanced() {
        return instancePool.reserve();
    }

    public void submit(RendererDrawable drawable, Material material, float z) {
        // Opaque draws sort by material (bits 16–22), then by rising z (bits 0–15). Blended draws
        // add bit 23 so they follow every opaque draw, and sort by inverted z (bits 7–22), then
        // material (bits 0–6). Only the low 7 bits of the material ID and the low 16 bits of the
        // scaled z are kept.
        int key = phaseKey + seqKey;
        int mtrlID = material.getID();
        
        key += drawKey;
        mtrlID = mtrlID & 0x007F;
        // z is scaled by 8 and truncated, so z = 2.5 gives 20; an opaque draw with material 3 then
        // adds (3 << 16) + 20 = 196628.
        int indexZ = (int)(8.0f * z);
        if(material.isBlended()) {
            // Inverting makes a larger z sort earlier among blended draws: z index 20 becomes
            // 65515 and 21 becomes 65514.
            indexZ = ~indexZ & 0x0000FFFF;
            key += transKey + (indexZ << 7) + mtrlID;
        } else {
            indexZ = indexZ & 0x0000FFFF;
            key += (mtrlID << 16) + indexZ;
        }
        
        RendererInput instruction = instructionPool.reserve();
        instruction.key = key;
        instruction.drawable = drawable;
        
        submit(instruction);
    }
    
    /**
     * commandCount sits at bit 8 and rises with each command, and it is reset on every new
     * sequence or phase, so commands keep their submission order; the command byte fills the low
     * bits.
     */
    public void submit(byte command, int data) {
        RendererInput instruction = instructionPool.reserve();
        instruction.key = phaseKey + seqKey + (commandCount << cmdNumPos) + command;
        instruction.data = data;
        
        submit(instruction);
        
        commandCount++;
    }
    
    /**
     * Throws once the array holds capacity entries, and the instruction is not stored.
     */
    private void submit(RendererInput input) {
        if(queue.length == queueCount)
            throw new RuntimeException("RendererQueue overflow!");
        
        queue[queueCount++] = input;
    }
    
    /**
     * Returns null after every submitted instruction has been handed out; clear starts again from
     * the first slot.
     */
    public RendererInput next() {
        if(queueCount == 0 || pollIndex >= queueCount) {
            return null;
        }
        return queue[pollIndex++];
    }
    
    /**
     * Returns the drawable, if any, and the instruction to their pools, so neither should be used
     * after this call.
     */
    public void recycle(RendererInput instruction) {
        if(instruction.drawable != null) {
            instruction.drawable.recycle();
        }
        instruction.recycle();
    }
    
    public void nextPhase() {
        resetPhase(phase + 1);
    }
    
    public void nextSequence() {
        resetSequence(sequence + 1);
    }
    
    /**
     * A new phase always restarts the sequence and the command count at 0.
     */
    private void resetPhase(int newPhase) {
        phase = newPhase;
        phaseKey = phase << phasePos;
        
        resetSequence(0);
    }
    
    private void resetSequence(int newSequence) {
        sequence = newSequence;
        seqKey = sequence << seqPos;
        
        commandCount = 0;
    }
    
    /**
     * For 10 entries the gaps are 4 and then 2; the loop stops when the next gap would be 1, and
     * the last pass with gap 1 settles the order.
     */
    public void sort() {
        // Shell sort with a gap sequence of roughly n/3, finished by a plain insertion sort
        int increment = queueCount / 3 + 1;
        while(increment > 1) {
            for (int i=0; i<increment; i++) {
                insertSort(i, increment);
            }
            increment = increment / 3 + 1;
        }
        insertSort(0, 1);
    }
    
    /**
     * @param offset    The element to start at. Consecutive elements are spaced by the increment.
     * @param increment The spacing between elements to sort.
     */
    public void insertSort(int offset, int increment) {
        int k = offset+increment;
        for(int i=k; i<queueCount; i+=increment) {
            k = i;
            int h = k - increment;
            // An element smaller than its predecessor in the chain is lifted out, and larger
            // predecessors move up one gap until one is not larger or the chain's first slot is
            // reached, so h never drops below offset.
            if (queue[k].key < queue[h].key) {
                RendererInput temp = queue[k];
                do {
                    queue[k] = queue[h]; // Shift on each element
                    k = h;
                    h = k - increment;
                } while (k != offset && queue[h].key > temp.key);
                queue[k] = temp;
            }
        }
    }
}
