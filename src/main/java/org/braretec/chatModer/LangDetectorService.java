package org.braretec.chatModer;

import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.BuiltInLanguages;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Detects the language of a chat line with the language-detector's built-in profiles: those made
 * from short text for the languages they cover, the standard ones for every other language. Lines
 * of fewer than five words are not judged, because short chat lines are often misread.
 */
public class LangDetectorService {
    private static final int MIN_WORDS = 5;
    private static LanguageDetector detector;
    private static final TextObjectFactory TEXT_FACTORY = CommonTextObjectFactories.forDetectingShortCleanText();

    public static class LanguageResult {
        private final String language;
        private final double confidence;

        public LanguageResult(String language, double confidence) {
            this.language = language;
            this.confidence = confidence;
        }

        public String getLanguage() {
            return language;
        }

        public double getConfidence() {
            return confidence;
        }
    }

    /** The profiles are read once, by the first service built. */
    public LangDetectorService() {
        synchronized (LangDetectorService.class) {
            if (detector == null) {
                try {
                    LanguageProfileReader reader = new LanguageProfileReader();
                    List<String> shortText = BuiltInLanguages.getShortTextLanguages();
                    List<LanguageProfile> profiles = new ArrayList<>(reader.read("languages.shorttext", shortText));
                    for (LanguageProfile profile : reader.readAllBuiltIn()) {
                        if (!shortText.contains(profile.getLocale().toString())) {
                            profiles.add(profile);
                        }
                    }
                    detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                            .withProfiles(profiles)
                            .build();
                } catch (IOException e) {
                    ChatModer.getInstance().getLogger().warning("Failed to load language profiles: " + e.getMessage());
                }
            }
        }
    }

    /** Fewer than five words, or no answer from the detector, give "unknown" with 0.0. */
    public LanguageResult detect(String text) {
        if (detector == null || Preprocessor.tokenize(text).length < MIN_WORDS) {
            return new LanguageResult("unknown", 0.0);
        }
        List<DetectedLanguage> found = detector.getProbabilities(TEXT_FACTORY.forText(text));
        if (found.isEmpty()) {
            return new LanguageResult("unknown", 0.0);
        }
        return new LanguageResult(found.get(0).getLocale().getLanguage(), found.get(0).getProbability());
    }

    /**
     * True for "unknown", for a confidence under moderation.language.min_confidence, when
     * moderation.language.allowed is empty, and for a language in that list.
     */
    public boolean isLanguageAllowed(LanguageResult result) {
        FileConfiguration config = ChatModer.getInstance().getPluginConfig();
        List<String> allowed = config.getStringList("moderation.language.allowed");
        return "unknown".equals(result.getLanguage())
                || result.getConfidence() < config.getDouble("moderation.language.min_confidence", 0.9)
                || allowed.isEmpty()
                || allowed.contains(result.getLanguage());
    }
}
