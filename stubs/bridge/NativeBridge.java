/*
 * Stand-in for the native spine runtime (a JNI library that cannot be loaded here). It keeps the
 * runtime's state in plain Java: skeletons by handle and pointer, skins, attachments, scale,
 * colours, mixes, and an animation state whose tracks advance their time on update. Animation
 * durations come from the "animations" of a JSON skeleton when given, else DEFAULT_DURATION.
 * Nothing is drawn: spineRenderSkeleton records the texture id and counts the calls.
 */
package bridge;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.spine.SpineAnimationStateListener;

public final class NativeBridge {
    /** Seconds, for animations whose duration is not known from skeleton data. */
    public static final float DEFAULT_DURATION = 1f;

    private static final Api API = new Api();

    private NativeBridge() {
    }

    public static Api getApi() {
        return API;
    }

    /** Parsed skeleton data, shared by every skeleton loaded from the same path. */
    public static final class SkeletonData {
        /** Animation name to duration in seconds; empty when the data is not JSON. */
        public final Map<String, Float> durations = new HashMap<>();
        /** x, y, width, height from the "skeleton" section. */
        public final float[] bounds = {-50f, 0f, 100f, 200f};

        float duration(String name) {
            if (name == null) {
                return 0f;
            }
            if (durations.isEmpty()) {
                return DEFAULT_DURATION;
            }
            Float d = durations.get(name);
            if (d == null) {
                throw new IllegalArgumentException("Animation not found: " + name);
            }
            return d;
        }
    }

    /** One skeleton instance with its animation state and animation data. */
    public static final class SkeletonState {
        public final int handle;
        public final String path;
        public final SkeletonData data;
        public final long skeletonPtr;
        public final long statePtr;
        public final long dataPtr;
        public MpPixiRenderer renderer;
        public String skin;
        public final Map<String, String> attachments = new HashMap<>();
        public float scaleX = 1f;
        public float scaleY = 1f;
        public final float[] color = {1f, 1f, 1f, 1f};
        public final float[] darkColor = {0f, 0f, 0f, 0f};
        public final Map<String, float[][]> slotColors = new HashMap<>();
        public float defaultMix;
        public final Map<String, Float> mixes = new HashMap<>();
        /** Track index to the entry playing on it. */
        public final TreeMap<Integer, Entry> tracks = new TreeMap<>();
        public SpineAnimationStateListener listener;
        public int textureId = -1;
        public int renderCount;

        SkeletonState(int handle, String path, SkeletonData data, long skeletonPtr, long statePtr, long dataPtr) {
            this.handle = handle;
            this.path = path;
            this.data = data;
            this.skeletonPtr = skeletonPtr;
            this.statePtr = statePtr;
            this.dataPtr = dataPtr;
        }

        float mix(String from, String to) {
            if (from == null || to == null) {
                return defaultMix;
            }
            Float m = mixes.get(from + "\n" + to);
            return m != null ? m : defaultMix;
        }
    }

    /** A track entry; name is null for an empty animation. */
    public static final class Entry {
        public final long ptr;
        public final SkeletonState owner;
        public final int trackIndex;
        public final String name;
        public final boolean loop;
        public final float duration;
        public float delay;
        public float trackTime;
        public float timeScale = 1f;
        public float mixDuration;
        public float alpha = 1f;
        public boolean ended;
        Entry next;

        Entry(long ptr, SkeletonState owner, int trackIndex, String name, boolean loop) {
            this.ptr = ptr;
            this.owner = owner;
            this.trackIndex = trackIndex;
            this.name = name;
            this.loop = loop;
            this.duration = owner.data.duration(name);
        }

        public boolean isComplete() {
            return trackTime >= duration;
        }
    }

    public static final class Api {
        private int nextHandle = 1;
        private long nextPtr = 1;
        private final Map<String, SkeletonData> dataByPath = new HashMap<>();
        private final Map<Integer, SkeletonState> skeletons = new HashMap<>();
        private final Map<Long, SkeletonState> byPtr = new HashMap<>();
        private final Map<Long, Entry> entries = new HashMap<>();

        /** The live skeleton for a handle, or null once freed. */
        public synchronized SkeletonState findSkeleton(int handle) {
            return skeletons.get(handle);
        }

        /** The live skeletons loaded from a path, oldest first. */
        public synchronized java.util.List<SkeletonState> findSkeletons(String path) {
            java.util.List<SkeletonState> out = new ArrayList<>();
            for (SkeletonState s : new TreeMap<>(skeletons).values()) {
                if (s.path.equals(path)) out.add(s);
            }
            return out;
        }

        public synchronized Entry findEntry(long trackPtr) {
            return entries.get(trackPtr);
        }

        /**
         * Loads a skeleton; fills handles with the skeleton, animation-state and animation-data
         * pointers. Without bytes it reloads the data of an earlier load of the same path, and
         * fails (-1) when there was none.
         */
        public synchronized int spineLoadSkeleton(MpPixiRenderer renderer, String path, byte[] atlas, byte[] skel,
                long[] handles) {
            SkeletonData data = dataByPath.get(path);
            if (atlas != null || skel != null) {
                data = parse(skel);
                dataByPath.put(path, data);
            } else if (data == null) {
                return -1;
            }
            SkeletonState s = new SkeletonState(nextHandle++, path, data, nextPtr++, nextPtr++, nextPtr++);
            s.renderer = renderer;
            skeletons.put(s.handle, s);
            byPtr.put(s.skeletonPtr, s);
            byPtr.put(s.statePtr, s);
            byPtr.put(s.dataPtr, s);
            handles[0] = s.skeletonPtr;
            handles[1] = s.statePtr;
            handles[2] = s.dataPtr;
            return s.handle;
        }

        public synchronized void spineFreeSkeleton(int handle) {
            SkeletonState s = skeletons.remove(handle);
            if (s == null) {
                return;
            }
            byPtr.remove(s.skeletonPtr);
            byPtr.remove(s.statePtr);
            byPtr.remove(s.dataPtr);
            entries.values().removeIf(e -> e.owner == s);
        }

        public synchronized void spineUpdate(int handle, float delta) {
            update(skeleton(handle), delta);
        }

        public synchronized void spineAnimStateUpdate(long statePtr, float delta) {
            update(byPointer(statePtr), delta);
        }

        public synchronized void spineRenderSkeleton(int handle, int textureId) {
            SkeletonState s = skeleton(handle);
            s.textureId = textureId;
            s.renderCount++;
        }

        /** Writes x, y, width and height of the skeleton bounds, scaled. */
        public synchronized void spineGetBounds(int handle, int slotIndex, float[] out) {
            SkeletonState s = skeleton(handle);
            float[] b = s.data.bounds;
            float sx = Math.abs(s.scaleX);
            float sy = Math.abs(s.scaleY);
            out[0] = s.scaleX < 0 ? -(b[0] + b[2]) * sx : b[0] * sx;
            out[1] = s.scaleY < 0 ? -(b[1] + b[3]) * sy : b[1] * sy;
            out[2] = b[2] * sx;
            out[3] = b[3] * sy;
        }

        public synchronized void spineSetColor(int handle, float[] color, float[] darkColor) {
            SkeletonState s = skeleton(handle);
            System.arraycopy(color, 0, s.color, 0, 4);
            System.arraycopy(darkColor, 0, s.darkColor, 0, 4);
        }

        public synchronized void spineSetColorForSlot(int handle, String slot, float[] color, float[] darkColor) {
            skeleton(handle).slotColors.put(slot, new float[][]{color.clone(), darkColor.clone()});
        }

        public synchronized void spineSkeletonSetAttachment(long skeletonPtr, String slot, String attachment) {
            byPointer(skeletonPtr).attachments.put(slot, attachment);
        }

        public synchronized void spineSkeletonSetScaleX(long skeletonPtr, float scale) {
            byPointer(skeletonPtr).scaleX = scale;
        }

        public synchronized void spineSkeletonSetScaleY(long skeletonPtr, float scale) {
            byPointer(skeletonPtr).scaleY = scale;
        }

        public synchronized void spineSkeletonSetSkin(long skeletonPtr, String skin) {
            byPointer(skeletonPtr).skin = skin;
        }

        public synchronized void spineAnimDataSetDefaultMix(long dataPtr, float mix) {
            byPointer(dataPtr).defaultMix = mix;
        }

        public synchronized void spineAnimDataSetMix(long dataPtr, String from, String to, float mix) {
            byPointer(dataPtr).mixes.put(from + "\n" + to, mix);
        }

        public synchronized long spineAnimStateSetAnimation(long statePtr, int track, String name, boolean loop) {
            return setEntry(byPointer(statePtr), track, name, loop, -1f).ptr;
        }

        public synchronized long spineAnimStateSetEmptyAnimation(long statePtr, int track, float mix) {
            return setEntry(byPointer(statePtr), track, null, false, mix).ptr;
        }

        public synchronized void spineAnimStateSetEmptyAnimations(long statePtr, float mix) {
            SkeletonState s = byPointer(statePtr);
            for (Integer track : new ArrayList<>(s.tracks.keySet())) {
                setEntry(s, track, null, false, mix);
            }
        }

        public synchronized long spineAnimStateAddAnimation(long statePtr, int track, String name, boolean loop,
                float delay) {
            return addEntry(byPointer(statePtr), track, name, loop, delay, -1f).ptr;
        }

        public synchronized long spineAnimStateAddEmptyAnimation(long statePtr, int track, float mix, float delay) {
            return addEntry(byPointer(statePtr), track, null, false, delay, mix).ptr;
        }

        public synchronized void spineAnimStateClearTrack(long statePtr, int track) {
            SkeletonState s = byPointer(statePtr);
            Entry current = s.tracks.remove(track);
            // Entries queued behind the current one, which never started, also get onEnd here. The
            // Spine runtime only disposes them, without an end event.
            for (Entry e = current; e != null; e = e.next) {
                end(e);
            }
        }

        public synchronized void spineAnimStateSetListener(long statePtr, SpineAnimationStateListener listener) {
            byPointer(statePtr).listener = listener;
        }

        public synchronized float spineTrackGetTrackTime(long trackPtr) {
            return entry(trackPtr).trackTime;
        }

        public synchronized void spineTrackSetTrackTime(long trackPtr, float time) {
            entry(trackPtr).trackTime = time;
        }

        public synchronized void spineTrackSetTimeScale(long trackPtr, float scale) {
            entry(trackPtr).timeScale = scale;
        }

        public synchronized void spineTrackSetMixDuration(long trackPtr, float duration) {
            entry(trackPtr).mixDuration = duration;
        }

        public synchronized void spineTrackSetAlpha(long trackPtr, float alpha) {
            entry(trackPtr).alpha = alpha;
        }

        public synchronized boolean spineTrackIsComplete(long trackPtr) {
            return entry(trackPtr).isComplete();
        }

        private Entry newEntry(SkeletonState s, int track, String name, boolean loop) {
            Entry e = new Entry(nextPtr++, s, track, name, loop);
            entries.put(e.ptr, e);
            return e;
        }

        /** Replaces the track's entry and drops what was queued behind it. */
        private Entry setEntry(SkeletonState s, int track, String name, boolean loop, float mix) {
            Entry e = newEntry(s, track, name, loop);
            Entry current = s.tracks.get(track);
            e.mixDuration = mix >= 0 ? mix : current == null ? 0f : s.mix(current.name, name);
            // The replaced entry and everything queued behind it end at once. The Spine runtime
            // instead disposes the queued entries. It ends the current entry immediately only if
            // it was never applied; otherwise it interrupts it and ends it after its mix out.
            for (Entry old = current; old != null; old = old.next) {
                end(old);
            }
            s.tracks.put(track, e);
            start(e);
            return e;
        }

        /** Queues behind the last entry of the track; a delay <= 0 is counted from its end. */
        private Entry addEntry(SkeletonState s, int track, String name, boolean loop, float delay, float mix) {
            Entry last = s.tracks.get(track);
            if (last == null) {
                return setEntry(s, track, name, loop, mix);
            }
            while (last.next != null) {
                last = last.next;
            }
            Entry e = newEntry(s, track, name, loop);
            e.mixDuration = mix >= 0 ? mix : s.mix(last.name, name);
            // The Spine runtime subtracts the new entry's mix duration from a delay computed from
            // the last entry's end, so that the mix finishes as that entry does. Here the mix is
            // not taken off.
            if (delay <= 0) {
                float d = last.duration;
                if (d == 0) {
                    delay = last.trackTime;
                } else if (last.loop) {
                    delay += d * (1 + (int) (last.trackTime / d));
                } else {
                    delay += Math.max(d, last.trackTime);
                }
            }
            e.delay = delay;
            last.next = e;
            return e;
        }

        private void update(SkeletonState s, float delta) {
            for (Integer track : new ArrayList<>(s.tracks.keySet())) {
                Entry e = s.tracks.get(track);
                if (e != null) {
                    advance(s, e, delta);
                }
            }
        }

        private void advance(SkeletonState s, Entry e, float delta) {
            float before = e.trackTime;
            e.trackTime += delta * e.timeScale;
            if (e.name != null && e.duration > 0 && e.trackTime > before) {
                boolean completed = e.loop
                        ? (int) (e.trackTime / e.duration) > (int) (before / e.duration)
                        : before < e.duration && e.trackTime >= e.duration;
                if (completed && s.listener != null) {
                    s.listener.onComplete(e.trackIndex, e.name);
                }
            }
            Entry next = e.next;
            if (next != null && e.trackTime >= next.delay) {
                float rest = e.timeScale > 0 ? (e.trackTime - next.delay) / e.timeScale : 0f;
                e.next = null;
                end(e);
                s.tracks.put(e.trackIndex, next);
                start(next);
                advance(s, next, rest);
            } else if (next == null && e.name == null && e.trackTime >= e.mixDuration) {
                // An empty animation clears its track once the mix out has run.
                s.tracks.remove(e.trackIndex);
                end(e);
            }
        }

        private void start(Entry e) {
            SpineAnimationStateListener l = e.owner.listener;
            if (l != null && e.name != null) {
                l.onStart(e.trackIndex, e.name);
            }
        }

        private void end(Entry e) {
            if (e.ended) {
                return;
            }
            e.ended = true;
            SpineAnimationStateListener l = e.owner.listener;
            if (l != null && e.name != null) {
                l.onEnd(e.trackIndex, e.name);
            }
        }

        private SkeletonState skeleton(int handle) {
            SkeletonState s = skeletons.get(handle);
            if (s == null) {
                throw new IllegalStateException("No skeleton for handle " + handle);
            }
            return s;
        }

        private SkeletonState byPointer(long ptr) {
            SkeletonState s = byPtr.get(ptr);
            if (s == null) {
                throw new IllegalStateException("No skeleton for pointer " + ptr);
            }
            return s;
        }

        private Entry entry(long ptr) {
            Entry e = entries.get(ptr);
            if (e == null) {
                throw new IllegalStateException("No track entry for pointer " + ptr);
            }
            return e;
        }
    }

    /** Reads bounds and animation durations from JSON skeleton data; other data gives defaults. */
    static SkeletonData parse(byte[] skel) {
        SkeletonData data = new SkeletonData();
        String text = skel == null ? "" : new String(skel, StandardCharsets.UTF_8).trim();
        if (!text.startsWith("{")) {
            return data;
        }
        try {
            JSONObject root = new JSONObject(text);
            JSONObject info = root.optJSONObject("skeleton");
            if (info != null && info.has("width") && info.has("height")) {
                data.bounds[0] = (float) info.optDouble("x", 0);
                data.bounds[1] = (float) info.optDouble("y", 0);
                data.bounds[2] = (float) info.getDouble("width");
                data.bounds[3] = (float) info.getDouble("height");
            }
            JSONObject animations = root.optJSONObject("animations");
            if (animations != null) {
                for (Iterator<String> it = animations.keys(); it.hasNext(); ) {
                    String name = it.next();
                    data.durations.put(name, maxTime(animations.get(name)));
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Bad skeleton data", e);
        }
        return data;
    }

    /** The largest "time" of any keyframe below the value; an animation lasts until it. */
    private static float maxTime(Object value) throws JSONException {
        float max = 0f;
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                Object child = o.get(key);
                if ("time".equals(key) && child instanceof Number) {
                    max = Math.max(max, ((Number) child).floatValue());
                } else {
                    max = Math.max(max, maxTime(child));
                }
            }
        } else if (value instanceof JSONArray) {
            JSONArray a = (JSONArray) value;
            for (int i = 0; i < a.length(); i++) {
                max = Math.max(max, maxTime(a.get(i)));
            }
        }
        return max;
    }
}
