/*
 * Scores chat text from 0 to 1 in five categories (profanity, hate, harassment, sexual, spam),
 * using regex heuristics and, when enabled and a model loads, ONNX inference whose scores are
 * merged with the heuristic ones by taking the larger value per category. The constructor and
 * reload both read the plugin config, build the patterns and the small vocabulary, try to open the
 * model, and then ensure a thread pool exists. classifyAsync is the entry point: it runs classify
 * on that pool under a timeout and falls back to heuristics on any failure. Callers pass the
 * resulting map to shouldBlock or getPrimaryViolation, which compare each score with
 * categoryThresholds. shutdown, close and reload release the pool, session and environment.
 */
package org.braretec.chatModer;

import ai.onnxruntime.NodeInfo;
import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * AI-powered text classification service using ONNX models
 * Supports both heuristic fallbacks and ONNX inference
 */
public class AiClassifierService {

    /**
     * Created in initializeClassifier; close and shutdown close it and set it to null.
     */
    private OrtEnvironment environment;
    /**
     * Non-null only after createSession succeeded; classify also requires initialized before using
     * it.
     */
    private OrtSession session;
    /**
     * Runs the inner classify tasks submitted by classifyAsync; sized by asyncThreads, and
     * replaced by reload once it has been shut down.
     */
    private ExecutorService executorService;

    /**
     * When false, classifyAsync returns all-zero scores without running the heuristics either,
     * while classifyHeuristicSync ignores this flag.
     */
    private boolean enabled;
    private String modelPath;
    private int asyncThreads;
    /**
     * Upper bound in milliseconds that classifyAsync waits for the pooled task before it switches
     * to heuristics.
     */
    private int timeoutMs;
    /**
     * Set only at the end of a successful initializeClassifier and cleared by shutdown, so a
     * failed or partial load keeps inference off.
     */
    private boolean initialized = false;

    // Model configuration
    private int maxSequenceLength = 128;
    private int vocabSize = 30522; // BERT vocab size

    // Tokenization (simplified word-level vocabulary)
    private Map<String, Integer> vocabulary;

    // Heuristic patterns (fallbacks)
    private Pattern[] profanityPatterns;
    /**
     * Any single find gives a hate score of 0.95; the patterns allow stretched letters and a 1 in
     * place of i.
     */
    private Pattern[] hatePatterns;
    /**
     * Any find gives 0.9; several patterns use \s* so joined spellings without spaces also match.
     */
    private Pattern[] harassmentPatterns;
    /**
     * Any find gives 0.85.
     */
    private Pattern[] sexualPatterns;
    /**
     * Any find gives 0.8; besides links and call-to-action phrases, this includes ten identical
     * characters in a row, a run of 30 or more word characters, and a message of 200 or more
     * characters with no line break inside it.
     */
    private Pattern[] spamPatterns;
    /**
     * Consulted only when no direct hate pattern matched; because the list includes "people", a
     * message such as "people are so dumb" pairs it with the insult "dumb" and scores hate at
     * 0.85.
     */
    private Pattern identityTerms;
    private Pattern insultTerms;
    /**
     * Uses non-letter boundaries instead of \b so that an identity word, up to three further
     * letters and a slur all written as one run of letters still match, which \b alone would miss.
     */
    private Pattern identitySlurComposite;
    private Pattern slurIdentityComposite;

    // Thresholds
    private Map<String, Double> categoryThresholds;

    // Optional model config for labels (HuggingFace-style)
    private ModelConfig modelConfig;
    /**
     * When non-null, runOnnxInference encodes with it instead of the word-level tokenize fallback.
     */
    private RobertaTokenizer robertaTokenizer;

    /**
     * Order matters: initializeClassifier reads modelPath and maxSequenceLength set by loadConfig,
     * and the pool is built afterwards from asyncThreads; Executors.newFixedThreadPool throws
     * IllegalArgumentException if that value is zero or negative.
     */
    public AiClassifierService() {
        loadConfig();
        initializeHeuristics();
        initializeVocabulary();

        if (enabled) {
            initializeClassifier();
        }

        // Ensure executor exists even if classifier init fails
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(asyncThreads);
        }
    }

    /** Close ONNX resources; safe to call multiple times. */
    public void close() {
        // Shuts the pool down and waits at most 2 seconds without forcing it, then closes session
        // and environment and nulls them, so a repeated call skips what is already closed; every
        // exception is swallowed and initialized is left unchanged.
        try {
            if (executorService != null) {
                executorService.shutdown();
                try {
                    executorService.awaitTermination(2, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) { }
            }
        } catch (Exception ignored) { }
        try {
            if (session != null) {
                session.close();
                session = null;
            }
        } catch (Exception ignored) { }
        try {
            if (environment != null) {
                environment.close();
                environment = null;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Load configuration from config.yml
     */
    private void loadConfig() {
        // Requires the ChatModer instance to exist before this service is constructed or reloaded.
        FileConfiguration config = ChatModer.getInstance().getPluginConfig();

        enabled = config.getBoolean("moderation.ai.enabled", false);
        modelPath = config.getString("moderation.ai.model_path", "models/toxicity_small.onnx");
        asyncThreads = config.getInt("moderation.ai.async_threads", 2);
        timeoutMs = config.getInt("moderation.ai.timeout_ms", 500);
        // Fixes the padded length of the fallback tokenizer and is the limit passed to
        // robertaTokenizer.encode.
        maxSequenceLength = config.getInt("moderation.ai.max_sequence_length", 128);

        // Category-specific thresholds
        categoryThresholds = new HashMap<>();
        categoryThresholds.put("profanity", config.getDouble("moderation.thresholds.profanity", 0.7));
        categoryThresholds.put("hate", config.getDouble("moderation.thresholds.hate", 0.6));
        categoryThresholds.put("harassment", config.getDouble("moderation.thresholds.harassment", 0.6));
        categoryThresholds.put("sexual", config.getDouble("moderation.thresholds.sexual", 0.7));
        categoryThresholds.put("spam", config.getDouble("moderation.thresholds.spam", 0.8));
    }

    /**
     * Initialize ONNX classifier
     */
    private void initializeClassifier() {
        try {
            // Check for ONNX classes presence to avoid crashes on shaded missing deps
            try {
                // Probes for the runtime class first so that a missing dependency ends in a
                // warning and heuristic-only operation instead of a linkage error later.
                Class.forName("ai.onnxruntime.OrtEnvironment");
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                ChatModer.getInstance().getLogger().warning(
                        "ONNX Runtime not found on classpath. Disabling ONNX inference (heuristics will still run).");
                ChatModer.getInstance().getLogger().warning(
                        "Use a shaded JAR or add ONNX Runtime dependency.");
                initialized = false;
                return;
            }

            environment = OrtEnvironment.getEnvironment();

            // A relative path resolves against the process working directory.
            Path modelFilePath = Paths.get(modelPath);
            if (!Files.exists(modelFilePath)) {
                ChatModer.getInstance().getLogger().warning(
                        "ONNX model file not found: " + modelPath);
                ChatModer.getInstance().getLogger().warning(
                        "ONNX inference will be disabled. Heuristics remain active.");
                initialized = false;
                return;
            }

            // Load ONNX model
            OrtSession.SessionOptions sessionOptions = new OrtSession.SessionOptions();
            // Each inference runs on one intra-op thread, so concurrency comes from the pool
            // threads calling session.run.
            sessionOptions.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT);
            sessionOptions.setIntraOpNumThreads(1);

            session = environment.createSession(modelPath, sessionOptions);

            // Load tokenizer/config if available (HuggingFace format)
            try {
                // Tokenizer and label config are read from the model's parent directory; if the
                // path has no parent both stay null, and a failure here is only logged, so the
                // session still counts as initialized and the fallback tokenizer is used.
                File f = new File(modelPath);
                File dir = f.getParentFile();
                modelConfig = null;
                robertaTokenizer = null;
                if (dir != null && dir.exists()) {
                    modelConfig = ModelConfig.fromModelDir(dir);
                    robertaTokenizer = RobertaTokenizer.fromModelDir(dir);
                }
            } catch (Exception ex) {
                ChatModer.getInstance().getLogger().warning("Failed to load tokenizer/config: " + ex.getMessage());
            }

            // Get model info
            logModelInfo();

            // Reached only after the session exists, so isModelInitialized becomes true here.
            initialized = true;
            ChatModer.getInstance().getLogger().info(
                    "AI classifier initialized successfully with model: " + modelPath);

        } catch (Exception e) {
            ChatModer.getInstance().getLogger().severe(
                    "Failed to initialize ONNX classifier: " + e.getMessage());
            e.printStackTrace();
            initialized = false;
        }
    }

    /**
     * Log model input/output information
     */
    private void logModelInfo() {
        // Without a session there is nothing to describe.
        if (session == null) return;

        try {
            ChatModer.getInstance().getLogger().info("Model inputs:");
            // Logs each declared input name with its tensor info, which shows whether the model
            // expects input_ids, input or attention_mask as runOnnxInference assumes.
            for (String inputName : session.getInputNames()) {
                NodeInfo inputInfo = session.getInputInfo().get(inputName);
                ChatModer.getInstance().getLogger().info("  - " + inputName + ": " +
                        inputInfo.getInfo().toString());
            }

            ChatModer.getInstance().getLogger().info("Model outputs:");
            for (String outputName : session.getOutputNames()) {
                NodeInfo outputInfo = session.getOutputInfo().get(outputName);
                ChatModer.getInstance().getLogger().info("  - " + outputName + ": " +
                        outputInfo.getInfo().toString());
            }
        } catch (OrtException e) {
            ChatModer.getInstance().getLogger().warning("Failed to log model info: " + e.getMessage());
        }
    }

    /**
     * Initialize simplified vocabulary for tokenization
     */
    private void initializeVocabulary() {
        // Ids 0 to 4 are the special tokens that tokenize writes directly as literals (2 for CLS,
        // 3 for SEP, 0 for PAD, 1 for unknown), so these numbers must stay aligned with it.
        vocabulary = new HashMap<>();

        // Special tokens
        vocabulary.put("[PAD]", 0);
        vocabulary.put("[UNK]", 1);
        vocabulary.put("[CLS]", 2);
        vocabulary.put("[SEP]", 3);
        vocabulary.put("[MASK]", 4);

        // Common words
        String[] commonTokens = {"the", "a", "an", "is", "are", "was", "were", "be", "been",
                "have", "has", "had", "do", "does", "did", "will", "would",
                "you", "i", "me", "we", "they", "he", "she", "it"};

        // The 25 common words take ids 5 through 29, for example "the" gets 5 and "you" gets 22.
        int tokenId = 5;
        for (String token : commonTokens) {
            vocabulary.put(token.toLowerCase(), tokenId++);
        }
    }

    /**
     * Initialize heuristic patterns
     */
    private void initializeHeuristics() {
        // Profanity patterns
        profanityPatterns = new Pattern[] {
                Pattern.compile("\\bf+u+c+k+(ing|er|ed|s)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bf+[\\W_]*c+k+(ing|er|ed|s)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bb+i+t+c+h+(es|y|ing)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\ba+s+s+(hole|hat|es)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bs+h+[i1]+t+(ty|ter|ted|ting|s)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bd+a+m+n+(ed|ing)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bh+e+l+l+\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bc+r+a+p+(py)?\\b", Pattern.CASE_INSENSITIVE)
        };

        // Hate speech patterns including slurs
        hatePatterns = new Pattern[] {
                Pattern.compile("\\bf+a+g+(g+o+t+|s)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bn+[i1]+g+(g+e+r+|g+a+)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\br+e+t+a+r+d+(ed|s)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bt+r+a+n+n+(y|ies)?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bi\\s+hate\\s+(black|white|brown|asian|mexican|latino|hispanic|arab|jewish?|muslim|gay|lesbian|trans)\\s+(people|men|women|person)", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\b(all|most)\\s+(black|white|brown|asian|mexican|latino|hispanic|arab|jewish?|muslim|gay|lesbian|trans)\\s+(people|men|women)\\s+(are|do)", Pattern.CASE_INSENSITIVE)
        };

        // Identity terms
        identityTerms = Pattern.compile(
                "\\b(black|white|brown|asian|mexican|latino|hispanic|arab|jew(ish)?|muslim|islam(ic)?|" +
                        "christian|catholic|protestant|gay|lesbian|trans(gender)?|queer|lgbt|homo(sexual)?|" +
                        "disabled|autistic|blind|deaf|people)\\b",
                Pattern.CASE_INSENSITIVE);

        // General insult terms
        insultTerms = Pattern.compile(
                "\\b(stupid|idiot|dumb|moron|trash|garbage|loser|pig|ape|monkey|animal|" +
                        "subhuman|worthless|pathetic|disgusting|ugly|fat|skinny|weak|rob|steal|criminal|thief|thieves)\\b",
                Pattern.CASE_INSENSITIVE);

        // Composite patterns to catch identity+slur proximity
        // Identity terms list (core identity groups only)
        String identities = "jew|black|white|asian|mexican|latino|hispanic|arab|muslim|islamic|christian|catholic|gay|lesbian|trans|queer";
        // Slur tokens with common suffix variants
        String slurs = "nigg(?:er|a|ers|as)?|kike(?:s)?|spic(?:s)?|chink(?:s)?|gook(?:s)?|fag(?:got|s)?|trann(?:y|ies)|homo";
        // Patterns: identity followed by slur within up to 3 letters, or slur followed by identity within up to 3 letters
        identitySlurComposite = Pattern.compile(
            "(?:^|[^a-z])(?:" + identities + ")[a-z]{0,3}?(?:" + slurs + ")(?:[^a-z]|$)",
            Pattern.CASE_INSENSITIVE);
        // Mirror of identitySlurComposite with the slur first; the lazy {0,3}? allows zero to
        // three letters between the two parts, so both orders of a glued pair are caught.
        slurIdentityComposite = Pattern.compile(
            "(?:^|[^a-z])(?:" + slurs + ")[a-z]{0,3}?(?:" + identities + ")(?:[^a-z]|$)",
            Pattern.CASE_INSENSITIVE);

        // Harassment patterns
        harassmentPatterns = new Pattern[] {
                Pattern.compile("\\b(kill|die|kys|kms)\\s*(yourself|urself|ur\\s*self|u)\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bk+y+s+\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bi\\s*(hope|wish)\\s*(you|u)\\s*(die|dead|death)\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\b(go|jump)\\s*(off|from)\\s*a\\s*(bridge|cliff|building)\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\bthreaten(ing|ed)?\\s*(to|you|u)\\b", Pattern.CASE_INSENSITIVE)
        };

        // Sexual content patterns
        sexualPatterns = new Pattern[] {
                Pattern.compile("\\b(sex|porn|nude|nudes|naked|xxx|nsfw)\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\b(penis|vagina|dick|pussy|cock|boob|tit)s?\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\b(rape|molest|grope)d?\\b", Pattern.CASE_INSENSITIVE)
        };

        // Spam patterns
        spamPatterns = new Pattern[] {
                Pattern.compile("(https?://|www\\.)[\\S]+", Pattern.CASE_INSENSITIVE),
                Pattern.compile("\\b(buy|sell|click|visit|join)\\s*(now|here|this)\\b", Pattern.CASE_INSENSITIVE),
                Pattern.compile("(.)\\1{9,}"), // 10+ repeated characters
                Pattern.compile("\\b\\w{30,}\\b"), // Excessively long words
                Pattern.compile("^.{200,}$") // Extremely long messages
        };
    }

    /**
     * Asynchronously classify text for toxicity/policy violations
     */
    public CompletableFuture<Map<String, Double>> classifyAsync(String text) {
        // Null, empty or disabled input completes at once with all five categories at 0.0.
        if (!enabled || text == null || text.isEmpty()) {
            return CompletableFuture.completedFuture(createEmptyScores());
        }

        // With no executor argument this outer stage runs on the common ForkJoinPool.
        return CompletableFuture.supplyAsync(() -> {
            // The inner classify runs on the pool and is waited on for at most timeoutMs. This
            // wrapper runs outside the pool, so waiting never holds a thread the inner task needs.
            // On a timeout or any failure, a pool shut down by reload included, the caller still
            // gets a full score map, computed by running the heuristics again on this thread.
            try {
                // Set timeout for classification
                return CompletableFuture.supplyAsync(() -> classify(text), executorService)
                        .get(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Logs at most the first 50 characters of the message followed by "...".
                ChatModer.getInstance().getLogger().warning(
                        "Classification timeout for message: " + (text.length() > 50 ? text.substring(0, 50) + "..." : text));
                // A timed-out get does not cancel the pooled task, which keeps running while the
                // heuristics are recomputed here.
                return classifyHeuristicSync(text);
            } catch (Exception e) {
                ChatModer.getInstance().getLogger().warning(
                        "Classification failed: " + e.getMessage());
                return classifyHeuristicSync(text);
            }
        });
    }

    /**
     * Synchronous classification with ONNX or heuristic
     */
    private Map<String, Double> classify(String text) {
        // Heuristics work on the normalized text, while runOnnxInference receives the raw text and
        // normalizes it again itself.
        String normalized = Preprocessor.normalize(text);

        // Always run heuristics for speed and safety
        Map<String, Double> heuristicScores = classifyHeuristicInternal(normalized);

        // If ONNX is available and initialized, merge scores
        if (initialized && session != null) {
            try {
                // Any exception from tokenizing, building tensors, running the model or casting
                // its output lands in the catch below.
                Map<String, Double> modelScores = runOnnxInference(text);
                // Keeps the higher of the two values for each category, so the model can raise a
                // heuristic score but never lower it.
                return mergeScores(modelScores, heuristicScores);
            } catch (Exception e) {
                ChatModer.getInstance().getLogger().warning(
                        "ONNX inference failed, using heuristics: " + e.getMessage());
                // Scores are the heuristic map alone.
                return heuristicScores;
            }
        }

        return heuristicScores;
    }

    /**
     * Run ONNX model inference
     */
    private Map<String, Double> runOnnxInference(String text) throws OrtException {
        // Prefer HuggingFace tokenizer if available
    String norm = Preprocessor.normalize(text);
        // Both arrays have shape [1][n], a batch of one sequence.
        long[][] inputIds;
        long[][] attentionMask;
        if (robertaTokenizer != null) {
            RobertaTokenizer.Encoded enc = robertaTokenizer.encode(norm, maxSequenceLength);
            inputIds = new long[][]{enc.inputIds};
            attentionMask = new long[][]{enc.attentionMask};
        } else {
            // Fallback minimal tokenizer
            inputIds = tokenize(text);
            // The mask is derived from the ids, so it marks every non-padding position.
            attentionMask = createAttentionMask(inputIds[0]);
        }

        // Create input tensors
        OnnxTensor inputIdsTensor = OnnxTensor.createTensor(environment, inputIds);
        OnnxTensor attentionMaskTensor = OnnxTensor.createTensor(environment, attentionMask);

        try {
            // Prepare inputs map
            Map<String, OnnxTensor> inputs = new HashMap<>();
            // Uses input_ids, else input; if the model declares neither, the ids tensor is not
            // passed and session.run throws, which classify catches.
            if (session.getInputNames().contains("input_ids")) {
                inputs.put("input_ids", inputIdsTensor);
            } else if (session.getInputNames().contains("input")) {
                inputs.put("input", inputIdsTensor);
            }

            // The mask is passed only when the model declares an attention_mask input.
            if (session.getInputNames().contains("attention_mask")) {
                inputs.put("attention_mask", attentionMaskTensor);
            }

            // Run inference
            try (OrtSession.Result result = session.run(inputs)) {
                return processModelOutput(result);
            }

        } finally {
            // Runs even when session.run throws, so the native tensors are always released.
            inputIdsTensor.close();
            attentionMaskTensor.close();
        }
    }

    /**
     * Simplified word-level tokenization
     */
    private long[][] tokenize(String text) {
        // Example with the default length 128: "You are a clown!" becomes [2, 22, 9, 6, 1, 3]
        // followed by 122 zeros, since "clown" is not in the vocabulary.
        List<Long> tokens = new ArrayList<>();
        tokens.add(2L); // [CLS] token

        String[] words = text.toLowerCase().split("\\s+");
        for (String word : words) {
            // Stopping at maxSequenceLength - 1 keeps one slot free for SEP, so at most
            // maxSequenceLength - 2 words are kept.
            if (tokens.size() >= maxSequenceLength - 1) break;

            // Clean word
            word = word.replaceAll("[^a-z0-9]", "");
            // Skips tokens made only of punctuation and the empty first piece that split produces
            // for leading whitespace.
            if (word.isEmpty()) continue;

            // Look up in vocabulary
            int tokenId = vocabulary.getOrDefault(word, 1); // Default to [UNK]
            tokens.add((long) tokenId);
        }

        tokens.add(3L); // [SEP] token

        // Pad to max length
        while (tokens.size() < maxSequenceLength) {
            tokens.add(0L); // [PAD] token
        }

        // Convert to 2D array
        long[][] result = new long[1][maxSequenceLength];
        for (int i = 0; i < Math.min(tokens.size(), maxSequenceLength); i++) {
            result[0][i] = tokens.get(i);
        }

        return result;
    }

    /**
     * Create attention mask
     */
    private long[][] createAttentionMask(long[] inputIds) {
        // Example: ids [2, 22, 9, 3, 0, 0] give mask [1, 1, 1, 1, 0, 0], because PAD is id 0.
        long[][] mask = new long[1][inputIds.length];
        for (int i = 0; i < inputIds.length; i++) {
            mask[0][i] = inputIds[i] != 0 ? 1L : 0L; // Attend to non-padding tokens
        }
        return mask;
    }

    /**
     * Process model output and convert to category scores
     */
    private Map<String, Double> processModelOutput(OrtSession.Result result) throws OrtException {
        Map<String, Double> scores = new HashMap<>();

        // Get output tensor
        OnnxValue value = result.get(0);
        if (value == null) {
            return createEmptyScores();
        }

        // Try to get as OnnxTensor
        if (value instanceof OnnxTensor) {
            OnnxTensor outputTensor = (OnnxTensor) value;
            // Assumes a float output of shape [1, labels]; any other type throws
            // ClassCastException, which classify catches and answers with heuristic scores.
            float[][] outputData = (float[][]) outputTensor.getValue();
            float[] logits = outputData[0];

            // If we have labels from config, map by label name
            Map<String, Double> labelProbs = new HashMap<>();
            // Decide if outputs look like probabilities already (e.g., sigmoid head)
            boolean looksProb = true;
            // If every value lies within [-0.01, 1.01] the row is read as probabilities and only
            // clamped; otherwise each value goes through a sigmoid. A raw logit row whose values
            // all fall in that band is also read as probabilities.
            for (float v : logits) {
                if (v < -0.01f || v > 1.01f) { looksProb = false; break; }
            }

            // Label names are used only when the config's label count equals the output width;
            // otherwise the single-output branch below applies.
            if (modelConfig != null && modelConfig.numLabels() == logits.length) {
                for (int i = 0; i < logits.length; i++) {
                    String label = modelConfig.getLabel(i).toLowerCase(Locale.ROOT);
                    // Per-label sigmoid rather than softmax, since the labels are independent; a
                    // logit of 0 gives 0.5 and a logit of 2 gives about 0.881.
                    double p = looksProb ? Math.max(0.0, Math.min(1.0, logits[i])) : 1.0 / (1.0 + Math.exp(-logits[i]));
                    labelProbs.put(label, p);
                }
                // Map common Jigsaw-like labels to our categories
                double obscene = labelProbs.getOrDefault("obscene", 0.0);
                double threat = labelProbs.getOrDefault("threat", 0.0);
                double insult = labelProbs.getOrDefault("insult", 0.0);
                double identityAttack = labelProbs.getOrDefault("identity_attack", 0.0);
                double sexualExplicit = labelProbs.getOrDefault("sexual_explicit", 0.0);
                // Overall toxicity is the larger of toxicity and severe_toxicity, so either label
                // can drive the derived categories.
                double toxicity = Math.max(labelProbs.getOrDefault("toxicity", 0.0),
                        labelProbs.getOrDefault("severe_toxicity", 0.0));

                // Identity target detection: any non-Jigsaw label (e.g., jewish, black, asian, etc.)
                Set<String> known = new HashSet<>(Arrays.asList(
                        "toxicity","severe_toxicity","obscene","threat","insult","identity_attack","sexual_explicit"));
                // The strongest probability among labels outside the seven standard ones, treated
                // as the chance that an identity group is targeted.
                double topIdentity = 0.0;
                for (Map.Entry<String, Double> e : labelProbs.entrySet()) {
                    String k = e.getKey();
                    if (!known.contains(k)) topIdentity = Math.max(topIdentity, e.getValue());
                }

                // Derive categories with fallback heuristics so that hate isn't missed
                double profanity = Math.max(obscene, 0.4 * toxicity);
                double harassment = Math.max(Math.max(insult, threat), 0.4 * toxicity);
                double sexual = sexualExplicit;
                double hate = identityAttack;

                // If model says insult/toxicity are high AND an identity label is present, mark hate
                if (hate < 0.7 && (insult >= 0.6 || toxicity >= 0.7) && topIdentity >= 0.5) {
                    hate = Math.max(hate, Math.min(Math.max(insult, toxicity), topIdentity) * 0.95);
                }

                // This branch writes no spam key, so mergeScores keeps the heuristic spam value.
                scores.put("profanity", clamp01(profanity));
                scores.put("harassment", clamp01(harassment));
                scores.put("sexual", clamp01(sexual));
                scores.put("hate", clamp01(hate));
                return scores;
            } else {
                // Fallback: single logit as toxicity; other shapes leave the map empty
                if (logits.length == 1) {
                    double toxicityScore = looksProb ? logits[0] : 1.0 / (1.0 + Math.exp(-logits[0]));
                    scores.put("profanity", toxicityScore * 0.8);
                    scores.put("hate", toxicityScore * 0.6);
                    scores.put("harassment", toxicityScore * 0.7);
                    scores.put("sexual", toxicityScore * 0.5);
                    scores.put("spam", toxicityScore * 0.3);
                }
                // For any other width the map stays empty and mergeScores returns the heuristic
                // scores unchanged.
                return scores;
            }
        }

        // Non-tensor outputs such as sequences or maps also yield an empty map.
        return scores;
    }

    /**
     * Heuristic-only classification (fallback)
     */
    public Map<String, Double> classifyHeuristicSync(String text) {
        // Unlike classifyAsync, this path ignores the enabled flag and always runs the patterns.
        if (text == null || text.isEmpty()) {
            return createEmptyScores();
        }

        String normalized = Preprocessor.normalize(text);
        return classifyHeuristicInternal(normalized);
    }

    /**
     * Internal heuristic classification
     */
    private Map<String, Double> classifyHeuristicInternal(String normalized) {
        Map<String, Double> scores = new HashMap<>();

        // Calculate profanity score
        double profanityScore = 0.0;
        // Counts every match of every profanity pattern; one match gives 0.7, two give 0.9, and
        // three or more reach the 1.0 cap.
        int profanityMatches = countMatches(normalized, profanityPatterns);
        if (profanityMatches > 0) {
            profanityScore = Math.min(0.5 + (profanityMatches * 0.2), 1.0);
        }

        // Calculate hate speech score
        double hateScore = 0.0;
        // Direct hate lexicon triggers
        boolean hateLex = matchAny(normalized, hatePatterns)
                || identitySlurComposite.matcher(normalized).find()
                || slurIdentityComposite.matcher(normalized).find();
        // A direct hit sets 0.95 and skips the weaker co-occurrence checks below.
        if (hateLex) {
            hateScore = 0.95;
        } else {
            // Heuristics: identity + insult co-occurrence; or "i hate <identity>"
            boolean hasIdentity = identityTerms.matcher(normalized).find();
            boolean hasInsult = insultTerms.matcher(normalized).find();
            // Checked before the "i hate" case, so "i hate those people, they are dumb" scores
            // 0.85, not 0.9.
            if (hasIdentity && hasInsult) {
                hateScore = 0.85;
            } else if (normalized.contains("i hate") && hasIdentity) {
                hateScore = 0.9;
            }
        }

        // Calculate harassment score
        double harassmentScore = 0.0;
        // A fixed value; more matches do not raise it.
        if (matchAny(normalized, harassmentPatterns)) {
            harassmentScore = 0.9;
        }

        // Calculate sexual content score
        double sexualScore = 0.0;
        if (matchAny(normalized, sexualPatterns)) {
            sexualScore = 0.85;
        }

        // Calculate spam score
        double spamScore = 0.0;
        // A pattern hit gives 0.8; otherwise text longer than 150 characters scores 0.3 + length /
        // 500, capped at 0.7, so 180 characters give 0.66.
        if (matchAny(normalized, spamPatterns)) {
            spamScore = 0.8;
        } else if (normalized.length() > 150) {
            spamScore = Math.min(0.3 + (normalized.length() / 500.0), 0.7);
        }

        // Check for all caps (often indicates aggression)
        if (isAllCaps(normalized) && normalized.length() > 10) {
            profanityScore = Math.max(profanityScore, 0.3);
            harassmentScore = Math.max(harassmentScore, 0.3);
        }

        // All five keys are always present, so callers can read any category without a null check.
        scores.put("profanity", profanityScore);
        scores.put("hate", hateScore);
        scores.put("harassment", harassmentScore);
        scores.put("sexual", sexualScore);
        scores.put("spam", spamScore);

        return scores;
    }

    /**
     * Check if text is mostly uppercase
     */
    private boolean isAllCaps(String text) {
        // Only letters are counted, and strictly more than 80% must be uppercase: "HELLO THERE"
        // passes, while "STOP IT now" gives 6 of 9 letters (0.667) and fails.
        if (text.length() < 5) return false;
        int uppercase = 0;
        int letters = 0;
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    uppercase++;
                }
            }
        }
        return letters > 0 && (double) uppercase / letters > 0.8;
    }

    /**
     * Count pattern matches in text
     */
    private int countMatches(String text, Pattern[] patterns) {
        // Adds up the non-overlapping finds of each pattern, so "damn damn" counts 2.
        if (patterns == null) return 0;
        int count = 0;
        for (Pattern p : patterns) {
            Matcher m = p.matcher(text);
            while (m.find()) count++;
        }
        return count;
    }

    /**
     * Check if any pattern matches
     */
    private boolean matchAny(String text, Pattern[] patterns) {
        // Stops at the first pattern that finds a match.
        if (patterns == null) return false;
        for (Pattern p : patterns) {
            if (p.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Merge model and heuristic scores (take maximum)
     */
    private Map<String, Double> mergeScores(Map<String, Double> modelScores, Map<String, Double> heuristicScores) {
        // Keys found only in the model map are added; for example heuristic hate 0.0 and model
        // hate 0.57 merge to 0.57, while heuristic spam 0.8 is kept because the model sets none.
        Map<String, Double> merged = new HashMap<>();

        // Start with heuristic base
        if (heuristicScores != null) merged.putAll(heuristicScores);

        if (modelScores != null) {
            for (Map.Entry<String, Double> entry : modelScores.entrySet()) {
                double current = merged.getOrDefault(entry.getKey(), 0.0);
                merged.put(entry.getKey(), Math.max(current, entry.getValue()));
            }
        }

        return merged;
    }

    /**
     * Create empty score map
     */
    private Map<String, Double> createEmptyScores() {
        // The same five keys as classifyHeuristicInternal, all at 0.0, so the result of an early
        // return has the same shape.
        Map<String, Double> scores = new HashMap<>();
        scores.put("profanity", 0.0);
        scores.put("hate", 0.0);
        scores.put("harassment", 0.0);
        scores.put("sexual", 0.0);
        scores.put("spam", 0.0);
        return scores;
    }

    /**
     * Keeps model-derived scores within [0, 1] before they are merged.
     */
    private static double clamp01(double v) {
        if (v < 0.0) return 0.0;
        if (v > 1.0) return 1.0;
        return v;
    }

    /**
     * Check if scores exceed thresholds
     */
    public boolean shouldBlock(Map<String, Double> scores) {
        // Blocks as soon as any category reaches its threshold; the test is inclusive, so
        // profanity at exactly 0.7 with threshold 0.7 blocks.
        if (scores == null) return false;

        for (Map.Entry<String, Double> entry : scores.entrySet()) {
            String category = entry.getKey();
            double score = entry.getValue();

            Double threshold = categoryThresholds.getOrDefault(category, 0.7);
            if (score >= threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get primary violation category
     */
    public String getPrimaryViolation(Map<String, Double> scores) {
        // Returns the highest-scoring category that reached its threshold, or null if none did.
        if (scores == null || scores.isEmpty()) return null;

        String primaryCategory = null;
        double maxScore = 0.0;

        for (Map.Entry<String, Double> entry : scores.entrySet()) {
            String category = entry.getKey();
            double score = entry.getValue();

            Double threshold = categoryThresholds.getOrDefault(category, 0.7);
            // The strict comparison keeps the first category met in HashMap iteration order when
            // scores tie, and a score of 0 is never chosen even with a zero threshold.
            if (score >= threshold && score > maxScore) {
                maxScore = score;
                primaryCategory = category;
            }
        }

        return primaryCategory;
    }

    /**
     * Shutdown the service
     */
    public void shutdown() {
        // Waits up to 5 seconds, then forces the pool down; an interrupt while waiting also forces
        // it and restores the thread's interrupt flag.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }

        // The session is closed before the environment that created it.
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (Exception e) {
                ChatModer.getInstance().getLogger().warning(
                        "Failed to close ONNX session: " + e.getMessage());
            }
        }

        if (environment != null) {
            try {
                environment.close();
                environment = null;
            } catch (Exception e) {
                ChatModer.getInstance().getLogger().warning(
                        "Failed to close ONNX environment: " + e.getMessage());
            }
        }

        // Cleared even if closing failed, so classify stops attempting inference.
        initialized = false;
    }

    /**
     * Check if the service is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Check if ONNX model is loaded
     */
    public boolean isModelInitialized() {
        // Both conditions are needed because shutdown may have nulled the session.
        return initialized && session != null;
    }

    /**
     * Reload configuration and reinitialize
     */
    public synchronized void reload() {
        // Only reload is synchronized, so this serializes concurrent reloads but not
        // classification running at the same time.
        ChatModer.getInstance().getLogger().info("Reloading AI classifier service...");

        // Shutdown current instance
        shutdown();

        // Reload configuration
        loadConfig();
        initializeHeuristics();
        initializeVocabulary();

        // Reinitialize if enabled
        if (enabled) {
            initializeClassifier();
        }

        // Recreate executor service if needed
        if (executorService == null || executorService.isShutdown()) {
            executorService = Executors.newFixedThreadPool(asyncThreads);
        }

        ChatModer.getInstance().getLogger().info("AI classifier service reloaded successfully");
    }

    /**
     * Get classifier statistics
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new HashMap<>();

        stats.put("enabled", enabled);
        stats.put("modelInitialized", isModelInitialized());
        stats.put("modelPath", modelPath);
        stats.put("asyncThreads", asyncThreads);
        stats.put("timeoutMs", timeoutMs);
        stats.put("maxSequenceLength", maxSequenceLength);

        // Executors.newFixedThreadPool returns a ThreadPoolExecutor, so these counts are
        // available; they are approximate snapshots.
        if (executorService instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
            stats.put("activeThreads", tpe.getActiveCount());
            stats.put("completedTasks", tpe.getCompletedTaskCount());
            stats.put("queuedTasks", tpe.getQueue().size());
        }

        return stats;
    }
}
