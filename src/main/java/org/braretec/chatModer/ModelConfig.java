/*
 * Loads a model directory's config.json "id2label" object into a dense list, so that a class index
 * from model output maps to a label name. Keys that are not integers are ignored, and gaps are
 * filled with synthetic "label_<i>" names; for example {"0":"toxic","2":"insult"} becomes [toxic,
 * label_1, insult]. A missing file, a missing id2label object or any read error produces an empty
 * mapping rather than an exception.
 */
package org.braretec.chatModer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ModelConfig {
    private final List<String> id2label; // index -> label

    private ModelConfig(List<String> id2label) {
        this.id2label = id2label;
    }

    public static ModelConfig fromModelDir(File modelDir) {
        try {
            File cfg = new File(modelDir, "config.json");
            if (!cfg.exists()) return new ModelConfig(Collections.emptyList());
            Gson gson = new Gson();
            try (FileReader fr = new FileReader(cfg, StandardCharsets.UTF_8)) {
                JsonObject root = gson.fromJson(fr, JsonObject.class);
                JsonObject id2 = root.getAsJsonObject("id2label");
                if (id2 == null) return new ModelConfig(Collections.emptyList());
                Map<Integer,String> labelsByIndex = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : id2.entrySet()) {
                    try {
                        // Non-integer keys fail parsing and are skipped.
                        int idx = Integer.parseInt(e.getKey());
                        labelsByIndex.put(idx, e.getValue().getAsString());
                    } catch (Exception ex2) {
                        // skip malformed entry
                    }
                }
                // Convert to ordered list by index; missing indices get "label_<i>"
                int max = labelsByIndex.keySet().stream().max(Integer::compareTo).orElse(-1);
                List<String> labels = new ArrayList<>();
                for (int i = 0; i <= max; i++) labels.add(labelsByIndex.getOrDefault(i, "label_" + i));
                return new ModelConfig(labels);
            }
        } catch (Exception ex) {
            ChatModer.getInstance().getLogger().warning("Failed to read config.json: " + ex.getMessage());
            return new ModelConfig(Collections.emptyList());
        }
    }

    public String getLabel(int index) {
        if (index >= 0 && index < id2label.size()) return id2label.get(index);
        // Indices outside the list get the same synthetic name that fills gaps.
        return "label_" + index;
    }

    public int numLabels() { return id2label.size(); }

    /**
     * Returns the list held internally; in the empty case it is the immutable
     * Collections.emptyList().
     */
    public List<String> getLabels() { return id2label; }
}
