"""Writes the tiny test model into src/test/resources/model: toxicity_small.onnx, config.json,
tokenizer.json, and the same tokenizer as vocab.json and merges.txt. The tokenizer files hold raw
UTF-8, as real ones do. Needs Debian's python3-onnx (apt-get install python3-onnx); run it with
/usr/bin/python3 from the project root. Its output is committed, so CI need not run it.

The model scores a line by its tokens: each vocabulary id has a row of label scores, and the
output is the highest row over the attended tokens. Only " zork" (after a space) scores, high for
insult."""
import json
import os

import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

OUT = "src/test/resources/model"
LABELS = ["toxicity", "severe_toxicity", "obscene", "threat", "insult", "identity_attack", "sexual_explicit", "muslim"]
VOCAB = {"<s>": 0, "<pad>": 1, "</s>": 2, "<unk>": 3, "z": 4, "o": 5, "r": 6, "k": 7, "\u0120": 8,
         "zo": 9, "zor": 10, "zork": 11, "\u0120zork": 12}
MERGES = ["z o", "zo r", "zor k", "\u0120 zork"]

table = np.zeros((len(VOCAB), len(LABELS)), dtype=np.float32)
table[VOCAB["\u0120zork"], LABELS.index("insult")] = 0.95
table[VOCAB["\u0120zork"], LABELS.index("toxicity")] = 0.5

graph = helper.make_graph(
    [
        helper.make_node("Gather", ["scores", "input_ids"], ["token_scores"], axis=0),
        helper.make_node("Cast", ["attention_mask"], ["mask_float"], to=TensorProto.FLOAT),
        helper.make_node("Unsqueeze", ["mask_float", "last_axis"], ["mask"]),
        helper.make_node("Mul", ["token_scores", "mask"], ["masked"]),
        helper.make_node("ReduceMax", ["masked"], ["logits"], axes=[1], keepdims=0),
    ],
    "token_max",
    [helper.make_tensor_value_info("input_ids", TensorProto.INT64, [1, "n"]),
     helper.make_tensor_value_info("attention_mask", TensorProto.INT64, [1, "n"])],
    [helper.make_tensor_value_info("logits", TensorProto.FLOAT, [1, len(LABELS)])],
    [numpy_helper.from_array(table, "scores"), numpy_helper.from_array(np.array([2], dtype=np.int64), "last_axis")],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 13)])
onnx.checker.check_model(model)
os.makedirs(OUT, exist_ok=True)
onnx.save(model, os.path.join(OUT, "toxicity_small.onnx"))
with open(os.path.join(OUT, "config.json"), "w") as f:
    json.dump({"id2label": {str(i): label for i, label in enumerate(LABELS)}}, f, indent=1)
with open(os.path.join(OUT, "tokenizer.json"), "w", encoding="utf-8") as f:
    json.dump({"model": {"type": "BPE", "vocab": VOCAB, "merges": MERGES}}, f, indent=1, ensure_ascii=False)
with open(os.path.join(OUT, "vocab.json"), "w", encoding="utf-8") as f:
    json.dump(VOCAB, f, ensure_ascii=False)
with open(os.path.join(OUT, "merges.txt"), "w", encoding="utf-8") as f:
    f.write("#version: 0.2\n" + "\n".join(MERGES) + "\n")
