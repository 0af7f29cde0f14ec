/*
 * Holds a growing series of one-pointer touch samples, each five floats (x, y, raw x, raw y,
 * pressure) plus a timestamp, and replays them as an Android MotionEvent. The public obtain takes
 * a pooled batch under a shared lock or allocates one, and writes the first sample at coords
 * offset 0. Each addSample grows the arrays, moves currentIndex and sampleOffset to a new slot and
 * writes there. Getters read the latest sample through sampleOffset and earlier ones by index,
 * adding back the offsets that setCoords subtracted.
 */
package app.alrabex;

import android.graphics.Matrix;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Stores a stream of touch samples, each with position, raw position and pressure,
 * and converts them into a {@link android.view.MotionEvent}.
 */
public class MotionSampleBatch {

    /**
     * Flat sample store of five floats per sample per pointer, so sample h starts at h *
     * pointerCount * 5.
     */
    private float[] coords;
    /**
     * Event time of each sample in nanoseconds (milliseconds times 1,000,000), indexed like the
     * samples in coords.
     */
    private long[] times;
    private int sampleCount;
    /**
     * Start of the latest sample in coords; with one pointer this equals currentIndex * 5.
     */
    private int sampleOffset;
    /**
     * Index of the latest sample, and also the number of earlier samples that toMotionEvent emits
     * as history.
     */
    private int currentIndex;
    private int pointerCount;
    private long downTimeNanos;
    private int action;

    private Matrix matrix = new Matrix();

    /**
     * Subtracted from every position in setCoords and added back by the getters; the public obtain
     * sets both to zero.
     */
    private float offsetX;
    private float offsetY;

    /**
     * The pooled obtain clears these three when it hands out a batch; nextInPool links the free
     * list headed by pool.
     */
    private boolean inPool;
    private RuntimeException recycleTrace;
    private MotionSampleBatch nextInPool;

    private static Object poolLock = new Object();
    private static MotionSampleBatch pool;
    private static int poolSize;

    private MotionSampleBatch(int capacity) {
        coords = new float[capacity * 5];
        times = new long[capacity];
    }

    private String actionName() {
        int ac = getAction();
        switch (ac) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_CANCEL:
                return "ACTION_CANCEL";
            case MotionEvent.ACTION_OUTSIDE:
                return "ACTION_NONE";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case 5:
                return "ACTION_HOVER";
            case 0xFFFFFFFF:
                return "ACTION_END";
            case 6:
                return "ACTION_PREV_DOWN";
            case 7:
                return "ACTION_NEXT_UP";
            default:
                return null;
        }
    }

    /**
     * Reserves one more sample slot of bytesPerSample floats and makes it current. times grows by
     * 8 entries when full; coords grows when the new slot would not fit, copying only the floats
     * before the slot. Example: coords holds 40 floats and sampleOffset is 35, so desiredLength is
     * 40; 45 > 40, and coords becomes 80 floats.
     */
    private final void ensureCapacity(int bytesPerSample) {
        if (sampleCount == times.length) {
            long[] newTimes = new long[sampleCount + 8];
            System.arraycopy(times, 0, newTimes, 0, sampleCount);
            times = newTimes;
        }
        int desiredLength = sampleOffset + bytesPerSample;
        if (desiredLength + bytesPerSample > coords.length) {
            float[] newCoords = new float[desiredLength + (bytesPerSample * 8)];
            System.arraycopy(coords, 0, newCoords, 0, desiredLength);
            coords = newCoords;
        }
        // currentIndex takes the count before the increment, so it names the new slot: count 1
        // gives index 1, then count 2.
        currentIndex = sampleCount;
        sampleOffset = desiredLength;
        sampleCount++;
    }

    /**
     * Reuses the pool head if there is one; otherwise it allocates a batch for at least 8 samples.
     * A reused batch keeps its arrays unless they are too small, and replacements are not copied.
     */
    private static MotionSampleBatch obtain(int capacity) {
        MotionSampleBatch batch;
        synchronized (poolLock) {
            batch = pool;
            if (batch == null) {
                if (capacity < 8) capacity = 8;
                return new MotionSampleBatch(capacity);
            }
            pool = batch.nextInPool;
            poolSize--;
        }
        batch.recycleTrace = null;
        batch.inPool = false;
        batch.nextInPool = null;
        if (batch.times.length < capacity) {
            batch.times = new long[capacity];
        }
        int arrSize = capacity * 5;
        if (batch.coords.length < arrSize) {
            batch.coords = new float[arrSize];
        }
        return batch;
    }

    public static MotionSampleBatch obtain(long downTimeMillis, long eventTimeMillis, int action,
            float x, float y, float rawX, float rawY, float pressure) {
        // A fresh batch gets room for 8 samples because of the minimum in the pooled obtain.
        MotionSampleBatch batch = MotionSampleBatch.obtain(1);
        batch.downTimeNanos = 1000000L * downTimeMillis;
        batch.action = action;
        // The offsets are zeroed before setCoords subtracts them, so sample 0 is stored as given.
        batch.offsetX = 0;
        batch.offsetY = 0;
        batch.pointerCount = 1;
        // These resets make a reused batch forget its earlier samples.
        batch.sampleCount = 1;
        batch.sampleOffset = 0;
        batch.currentIndex = 0;
        // Stored multiplied by 1,000,000, so getEventTime() returns eventTimeMillis unchanged, e.g.
        // 42 becomes 42,000,000 and reads back as 42; inputs above about 9.2e12 overflow.
        batch.times[0] = 1000000L * eventTimeMillis;
        batch.setCoords(0, x, y, rawX, rawY, pressure);
        return batch;
    }

    /**
     * start is a float index into coords, not a sample index.
     */
    private final void setCoords(int start, float x, float y, float rawX, float rawY, float pressure) {
        coords[start    ] = x - offsetX;
        coords[start + 1] = y - offsetY;
        coords[start + 2] = rawX - offsetX;
        coords[start + 3] = rawY - offsetY;
        coords[start + 4] = pressure;
    }

    public final void addSample(long eventTimeMillis, float x, float y, float rawX, float rawY,
            float pressure) {
        // ensureCapacity moves currentIndex and sampleOffset to the new slot first, so the writes
        // below land in it.
        ensureCapacity(5);
        times[currentIndex] = 1000000L * eventTimeMillis;
        setCoords(sampleOffset, x, y, rawX, rawY, pressure);
    }

    /**
     * Adds the given shift to every position. With no history, the event holds only the latest
     * sample. Otherwise sample 0 opens the event, the middle samples are added in order, and the
     * latest sample is added last. So with currentIndex 3 the event carries samples 0 to 3.
     * Pressure and size are fixed at 1.
     */
    public MotionEvent toMotionEvent(float offsetX, float offsetY) {
        int histSize = getCurrentIndex();
        MotionEvent ev;
        if (histSize == 0) {
            ev = MotionEvent.obtain(getDownTime(), getEventTime(),
                    getAction(), getX() + offsetX, getY() + offsetY, 1f, 1f, 0, 0.0f, 0.0f, 0, 0);
        } else {
            ev = MotionEvent.obtain(getDownTime(), getEventTimeAt(0),
                    getAction(), getSampleX(0) + offsetX, getSampleY(0)
                    + offsetY, 1f, 1f, 0, 0.0f, 0.0f, 0, 0);
            for (int h = 1; h < histSize; h++) {
                ev.addBatch(getEventTimeAt(h), getSampleX(h) + offsetX,
                        getSampleY(h) + offsetY, 1f, 1f, 0);
            }
            ev.addBatch(getEventTime(), getX() + offsetX, getY() + offsetY, 1f, 1f, 0);
        }
        ev.setSource(InputDevice.SOURCE_STYLUS);
        return ev;
    }

    public final int getAction() {
        return action;
    }

    public final long getDownTime() {
        return downTimeNanos / 1000000L;
    }

    public final long getEventTime() {
        return times[currentIndex] / 1000000L;
    }

    public final long getEventTimeAt(int historyIndex) {
        return times[historyIndex] / 1000000L;
    }

    public final float getSampleX(int historyIndex) {
        return coords[historyIndex * pointerCount * 5] + offsetX;
    }

    public final float getSampleY(int historyIndex) {
        return coords[(historyIndex * pointerCount * 5) + 1] + offsetY;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Reads the rawX float (slot 2 of 5) of the latest sample.
     */
    public final float getSecondX() {
        return coords[sampleOffset + 2] + offsetX;
    }

    public final float getSecondY() {
        return coords[sampleOffset + 3] + offsetY;
    }

    public final float getX() {
        return coords[sampleOffset] + offsetX;
    }

    public final float getY() {
        return coords[sampleOffset + 1] + offsetY;
    }

    @Override
    public String toString() {
        return "action : " + actionName() + ", x : " + getX() + ", y : " + getY();
    }
}
