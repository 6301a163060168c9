# Stand-in: writes the stand-in voice_print.onnx used in place of the real
# speaker-embedding model, which can't be had. Output [1, 80] is the mean over
# time of each 80-bin frame less its own mean. Usage: make_voice_print.py [out]
import sys
import onnx
from onnx import TensorProto, helper

out = sys.argv[1] if len(sys.argv) > 1 else "src/main/assets/voice_print.onnx"
nodes = [
    helper.make_node("ReduceMean", ["x"], ["m"], axes=[2], keepdims=1),
    helper.make_node("Sub", ["x", "m"], ["d"]),
    helper.make_node("ReduceMean", ["d"], ["y"], axes=[1], keepdims=0),
]
graph = helper.make_graph(
    nodes, "voice_print_stand_in",
    [helper.make_tensor_value_info("x", TensorProto.FLOAT, [1, "T", 80])],
    [helper.make_tensor_value_info("y", TensorProto.FLOAT, [1, 80])],
)
model = helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)])
onnx.checker.check_model(model, full_check=True)
onnx.save(model, out)
