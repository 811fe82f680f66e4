/*
 * Holds a named material's shader program name, diffuse texture path, and wrap and blend flags.
 * bind activates the program and texture on a RenderManager, and reload loads the texture file.
 */
package valrarix.canabalt.engine;

import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;

/**
 * Material: shader program, diffuse texture and blending settings, bound by the renderer.
 */
public final class Material {
	private final String name;
	private final int id;

	private String progName;
	private String diffuseTex;

	private boolean diffuseClamp = true;
	private boolean blended = false;

	public Material(int id, String name) {
		this.name = name;
		this.id = id;

		// Every material starts on the simple program, so bind always has a program name to look
		// up.
		setShaderProgram("simple");
	}

	public String getName() {
		return name;
	}

	public int getID() {
		return id;
	}

	public void setShaderProgram(String program) {
		progName = program;
	}

	public void setDiffuseTexture(String diffuseFile) {
		diffuseTex = diffuseFile;
	}

	public void setDiffuseWrap(boolean clamp) {
		diffuseClamp = clamp;
	}

	public String getDiffuseTexture() {
		return diffuseTex;
	}

	public void setBlended(boolean b) {
		blended = b;
	}

	public boolean isBlended() {
		return blended;
	}

	public void bind(RenderManager rm) {
		// Look up the program and use it.
		ShaderProgram prog = rm.shaderManager.getProgram(progName);
		rm.bind(prog);

		prog.setSample(15, 0);

		// Bind texture.
		rm.texManager.bindTextureID(diffuseTex);
	}

	public void reload(RenderManager rm) {
		// Only reload passes diffuseClamp, so a change made through setDiffuseWrap shows once the
		// texture is loaded again.
		rm.texManager.loadTextureFromPath(diffuseTex, false, diffuseClamp);
	}
}
