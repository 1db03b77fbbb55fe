// Stand-in for ExoPlayer 2's MappingTrackSelector (i.e in the shrunk build): the track groups the
// stand-in player r maps onto each renderer, and the choices made on them (an override: the group
// to play; a renderer disabled), which r applies as they change.
package com.google.android.exoplayer2.i;

import com.google.android.exoplayer2.g.m;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class e {
    // MappedTrackInfo
    public static final class a {
        public final int a;     // renderer count
        private final m[] groups;

        public a(m[] groups) {
            this.groups = groups;
            a = groups.length;
        }

        public m a(int renderer) {
            return groups[renderer];
        }
    }

    // SelectionOverride
    public static final class b {
        public final int groupIndex;
        public final int[] tracks;

        /**
         * The factory is dropped here; ExoPlayer's SelectionOverride keeps it to build the track
         * selection.
         */
        public b(f.a factory, int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }

    private a mapped = null;
    private final Map<Integer, b> overrides = new HashMap<>();
    private final Set<Integer> disabled = new HashSet<>();
    private Runnable listener = null;

    // getCurrentMappedTrackInfo
    public a a() {
        return mapped;
    }

    // clearSelectionOverrides
    public void a(int renderer) {
        overrides.remove(renderer);
        changed();
    }

    // setSelectionOverride
    public void a(int renderer, m groups, b override) {
        // The groups argument is ignored, leaving one override per renderer; ExoPlayer keys
        // overrides by renderer and track group array.
        overrides.put(renderer, override);
        changed();
    }

    // setRendererDisabled
    public void b(int renderer, boolean disable) {
        if (disable)
            disabled.add(renderer);
        else
            disabled.remove(renderer);
        changed();
    }

    /**
     * For the stand-in player: the tracks it mapped, and what to run when a choice changes.
     */
    public void setMappedTrackInfo(a mapped, Runnable listener) {
        this.mapped = mapped;
        this.listener = listener;
    }

    /**
     * For the stand-in player: the group the renderer is to play, or null for its own choice (or
     * nothing, when it is disabled).
     */
    public b getOverride(int renderer) {
        return overrides.get(renderer);
    }

    public boolean isDisabled(int renderer) {
        return disabled.contains(renderer);
    }

    private void changed() {
        if (listener != null)
            listener.run();
    }
}
