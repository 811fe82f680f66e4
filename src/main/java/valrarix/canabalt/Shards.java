/*
 * Fills the emitter's pool with 40 shard sprites, each given a randomly chosen shard model when
 * the pool is built.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.Model;

public class Shards extends SpriteEmitter<Shard> {

    public Shards() {
        super(Shard.class, 40);
        for (int i = 0; i < objectsCountMax; i++) {
            Shard shard = new Shard();
            objects[i] = shard;
            shard.setModel(randomShard());
        }
    }

    /**
     * Number 0 uses the plain model name, and any other gets a _square or _sliver suffix at
     * random. A new instance material with the tiles texture goes on both of the model's material
     * slots.
     */
    private static Model randomShard() {
        int shardNum = GlobalRand.intRange(0, 6);
        String shardType;
        if (shardNum > 0) {
            if (GlobalRand.flipCoin())
                shardType = "_square";
            else
                shardType = "_sliver";
        } else {
            shardType = "";
        }
        Model model = Global.modelManager.get("shard_" + shardNum + shardType);
        Material material = Global.materialManager.newMaterial("instance_sd");
        material.setDiffuseTexture("tiles");
        material.setShaderProgram("instance");
        model.setMaterial(false, material);
        model.setMaterial(true, material);
        return model;
    }
}
