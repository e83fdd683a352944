// Stand-in for Blaze3D's RenderPipeline, written for this project: only a name, nothing renders.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location) {
}
