/*
 * Turns text into fixed-length arrays of token ids and an attention mask using byte-level BPE.
 * fromModelDir builds the vocabulary and merge ranks from tokenizer.json, or from vocab.json plus
 * merges.txt, and falls back to a one-entry vocabulary if loading throws. encode splits text on
 * whitespace and passes each word to bpe. bpe maps the word's UTF-8 bytes to printable characters
 * through the table from bytesToUnicode, then repeatedly merges the lowest-ranked adjacent pair.
 * encode then looks up ids, adds start and end markers, and truncates or pads to maxLen.
 */
package org.braretec.chatModer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
* BPE tokenizer compatible with RoBERTa/GPT-2 style vocab/merges.
* Reads tokenizer.json when present, falls back to vocab.json + merges.txt otherwise.
*/
public class RobertaTokenizer {
private final Map<String,Integer> vocab;
/**
 * Lower rank means the pair is merged earlier.
 */
private final Map<Pair,Integer> bpeRanks;
private final Map<Integer,String> byteEncoder;
/**
 * Taken from the vocabulary when present, otherwise 0, 2, 1 and 3. With the fallback vocabulary
 * this gives cls 0, sep 2, pad 1 and unk 0.
 */
private final int clsId, sepId, padId, unkId;

/**
 * Value equality and hashing let a Pair serve as a map and set key.
 */
private static class Pair {
    final String a,b; Pair(String a,String b){this.a=a;this.b=b;}
    @Override public boolean equals(Object o){ if(this==o) return true; if(o==null||getClass()!=o.getClass()) return false; Pair p=(Pair)o; return Objects.equals(a,p.a)&&Objects.equals(b,p.b);}    @Override public int hashCode(){ return Objects.hash(a,b);} 
}
private RobertaTokenizer(Map<String,Integer> vocab, Map<Pair,Integer> bpeRanks){
    this.vocab=vocab; this.bpeRanks=bpeRanks; this.byteEncoder=bytesToUnicode();
    this.clsId = vocab.getOrDefault("<s>", 0);
    this.sepId = vocab.getOrDefault("</s>", 2);
    this.padId = vocab.getOrDefault("<pad>", 1);
    this.unkId = vocab.getOrDefault("<unk>", 3);
}

public static RobertaTokenizer fromModelDir(File dir){
    try{
        // Try tokenizer.json
        File tokJson = new File(dir, "tokenizer.json");
        Map<String,Integer> vocab; Map<Pair,Integer> ranks;
        if (tokJson.exists()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try (java.io.FileReader fr = new java.io.FileReader(tokJson, java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject root = gson.fromJson(fr, com.google.gson.JsonObject.class);
                com.google.gson.JsonObject model = root.getAsJsonObject("model");
                com.google.gson.JsonObject vocabObj = model.getAsJsonObject("vocab");
                vocab = new HashMap<>();
                for (Map.Entry<String, com.google.gson.JsonElement> e : vocabObj.entrySet()) vocab.put(e.getKey(), e.getValue().getAsInt());
                ranks = new HashMap<>();
                com.google.gson.JsonArray merges = model.getAsJsonArray("merges");
                // The rank is the array index, so a skipped malformed entry still uses up its
                // index.
                for (int i=0;i<merges.size();i++){
                    String s = merges.get(i).getAsString();
                    String[] sp = s.split("\\s+");
                    if (sp.length==2) ranks.put(new Pair(sp[0], sp[1]), i);
                }
            }
        } else {
            File vocabFile = new File(dir, "vocab.json");
            File mergesFile = new File(dir, "merges.txt");
            com.google.gson.Gson gson = new com.google.gson.Gson();
            try (java.io.FileReader fr = new java.io.FileReader(vocabFile, java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject obj = gson.fromJson(fr, com.google.gson.JsonObject.class);
                vocab = new HashMap<>();
                for (Map.Entry<String, com.google.gson.JsonElement> e : obj.entrySet()) vocab.put(e.getKey(), e.getValue().getAsInt());
            }
            ranks = new HashMap<>();
            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(mergesFile, java.nio.charset.StandardCharsets.UTF_8))) {
                // First non-empty line of merges.txt is a header and is skipped
                String line; boolean first=true; int i=0;
                while((line=br.readLine())!=null){
                    line=line.trim(); if(line.isEmpty()) continue; if(first){first=false; continue;}
                    // Here the rank counter advances only for accepted lines, so ranks stay
                    // consecutive after the header line.
                    String[] sp=line.split("\\s+"); if(sp.length==2) ranks.put(new Pair(sp[0],sp[1]), i++);
                }
            }
        }
        return new RobertaTokenizer(vocab, ranks);
    }catch(Exception e){
        ChatModer.getInstance().getLogger().warning("Failed to load tokenizer: " + e.getMessage());
        // Fallback minimal tokenizer
        return new RobertaTokenizer(java.util.Collections.singletonMap("<unk>", 0), new HashMap<>());
    }
}

/**
 * Both arrays always have length maxLen; a mask of 1 marks a real token and 0 marks padding.
 */
public static class Encoded { public final long[] inputIds; public final long[] attentionMask; public Encoded(long[] i, long[] a){inputIds=i; attentionMask=a;} }

public Encoded encode(String text, int maxLen){
    // GPT-2 pre-tokenization (very simplified): split by whitespace, keep as is
    List<Integer> ids = new ArrayList<>();
    ids.add(clsId);
    String[] words = text.split("\\s+");
    boolean first = true;
    for (String w : words) {
        // The space becomes part of the token, and the byte encoder maps byte 32 to U+0120.
        String tok = (first ? w : " " + w); // roberta uses leading space trick
        first=false;
        List<String> bpeTokens = bpe(tok);
        for (String t : bpeTokens) {
            Integer id = vocab.get(t);
            ids.add(id!=null?id:unkId);
            // Stopping at maxLen-1 leaves room for the end marker: with maxLen 8, ids holds the
            // start marker and up to 6 tokens, then the end marker makes 8.
            if (ids.size() >= maxLen-1) break;
        }
        if (ids.size() >= maxLen-1) break;
    }
    ids.add(sepId);
    // This cuts the list only if it is still longer than maxLen after the checks above.
    if (ids.size() > maxLen) ids = ids.subList(0, maxLen);
    long[] inputIds = new long[maxLen];
    long[] att = new long[maxLen];
    int i=0;
    for (; i<ids.size(); i++){ inputIds[i]= ids.get(i); att[i]=1; }
    // Remaining slots get padId with a mask of 0.
    for (; i<maxLen; i++){ inputIds[i]= padId; att[i]=0; }
    return new Encoded(inputIds, att);
}

/**
 * For example, with merges (l,o) at rank 0 and (lo,w) at rank 1, "low" goes from [l,o,w] to [lo,w]
 * to [low].
 */
private List<String> bpe(String token){
    // Byte-encode to unicode per GPT-2
    byte[] bytes = token.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) sb.append(byteEncoder.get(b & 0xFF));
    String s = sb.toString();
    List<String> parts = new ArrayList<>();
    for (int i=0;i<s.length();i++) parts.add(String.valueOf(s.charAt(i)));
    // An empty word, as from leading whitespace in the text, yields "<unk>", which encode then
    // maps to its id or to unkId.
    if (parts.isEmpty()) return Collections.singletonList("<unk>");

    Set<Pair> pairs = getPairs(parts);
    while (!pairs.isEmpty()) {
        // pick bigram with lowest rank
        Pair bi = null; int minRank=Integer.MAX_VALUE;
        for (Pair p : pairs) {
            Integer r = bpeRanks.get(p);
            if (r!=null && r<minRank){ minRank=r; bi=p; }
        }
        // Stops when no adjacent pair has a rank.
        if (bi==null) break;
        // merge
        List<String> newParts = new ArrayList<>();
        // Every non-overlapping occurrence of the chosen pair is merged, scanning left to right,
        // and the scan resumes after each merged pair.
        for (int i=0;i<parts.size();){
            int j = indexOfPair(parts, bi, i);
            if (j==-1){ newParts.addAll(parts.subList(i, parts.size())); break; }
            newParts.addAll(parts.subList(i,j));
            newParts.add(bi.a + bi.b);
            i = j+2;
        }
        // The pairs are rebuilt from the merged parts before the next round.
        parts = newParts; if (parts.size()==1) break; pairs=getPairs(parts);
    }
    return parts;
}
private int indexOfPair(List<String> arr, Pair p, int start){
    for(int i=start;i<arr.size()-1;i++){ if(arr.get(i).equals(p.a)&&arr.get(i+1).equals(p.b)) return i; }
    return -1;
}
private Set<Pair> getPairs(List<String> parts){ Set<Pair> s=new HashSet<>(); for(int i=0;i<parts.size()-1;i++){ s.add(new Pair(parts.get(i), parts.get(i+1))); } return s; }

// --- GPT-2 byte encoder ---
private static Map<Integer,String> bytesToUnicode(){
    // Bytes 33–126, 161–172 and 174–255 (188 values) map to the same code point. The remaining 68
    // bytes take 256, 257 and so on in ascending byte order, so byte 0 maps to U+0100 and byte 32
    // to U+0120.
    List<Integer> bs = new ArrayList<>();
    for(int i=33;i<=126;i++) bs.add(i);
    for(int i=161;i<=172;i++) bs.add(i);
    for(int i=174;i<=255;i++) bs.add(i);
    List<Integer> cs = new ArrayList<>(bs);
    int n=0;
    for(int b=0;b<256;b++){ if(!bs.contains(b)){ bs.add(b); cs.add(256+n); n++; } }
    Map<Integer,String> m = new HashMap<>();
    for (int i=0;i<bs.size();i++){ m.put(bs.get(i), new String(Character.toChars(cs.get(i)))); }
    return m;
}
}
