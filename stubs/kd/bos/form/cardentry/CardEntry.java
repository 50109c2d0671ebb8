// Host stand-in: a card entry, with per-row child visibility.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
    }

    public boolean isChildVisible(int row, String key) {
        return childVisible.getOrDefault(row + ":" + key, true);
    }
}
