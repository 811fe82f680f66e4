#include simple_vs.glsl
