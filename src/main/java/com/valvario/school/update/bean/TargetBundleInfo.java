/*
 * Extends the base bundle description with metadata for one bundle file and a list of asset files,
 * each an ItemMeta of path, hash and type. ItemMeta.getDetails splits a path into directory, file
 * and resource names, which it returns as an ItemMetaDetails.
 */
package com.valvario.school.update.bean;

import java.util.List;

public class TargetBundleInfo extends BaseBundleInfo {

    private ItemMeta bundleFileMeta;
    private List<ItemMeta> bundleAssetMetas;


    public ItemMeta getBundleFileMeta() {
        return bundleFileMeta;
    }

    public List<ItemMeta> getBundleAssetMetas() {
        return bundleAssetMetas;
    }

    /**
     * Reads the type of the bundle file meta, so bundleFileMeta must be set before this is called.
     */
    public Boolean isBundleFileRaw() {
        return bundleFileMeta.isRaw();
    }

    @Override
    public String toString() {
        return "TargetBundleInfo{" +
                "buildConfig=" + null +
                ", bundleFileMeta=" + bundleFileMeta +
                ", bundleAssetMetas=" + bundleAssetMetas +
                '}';
    }

    public static class ItemMeta {
        public String path;
        public String hash;
        public String type;

        /**
         * Compares against the literal raw from the constant side, so a null type counts as not
         * raw.
         */
        public boolean isRaw() {
            return "raw".equals(type);
        }

        /**
         * Needs exactly three slash-separated parts and a file name with exactly one dot, else
         * returns null. For example, assets/img/logo.png gives dirName img, fileName logo.png and
         * resName logo. A leading slash, as in /img/logo.png, also gives three parts because the
         * first one is empty. A name such as logo.min.png fails the dot rule.
         */
        public ItemMetaDetails getDetails() {
            String[] splits = this.path.split("/");
            if (splits.length != 3) { return null; }
            String fileName = splits[2];
            String[] names = fileName.split("\\.");
            if (names.length != 2) { return null; }
            return new ItemMetaDetails(this.type, this.path, splits[1], fileName, names[0]);
        }

        @Override
        public String toString() {
            return "ItemMeta{" +
                    "path='" + path + '\'' +
                    ", hash='" + hash + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    public static class ItemMetaDetails {
        public String type;
        public String path;
        public String dirName;
        public String fileName;
        public String resName;

        public ItemMetaDetails(String type, String path, String dirName, String fileName, String resName) {
            this.type = type;
            this.path = path;
            this.dirName = dirName;
            this.fileName = fileName;
            this.resName = resName;
        }

        @Override
        public String toString() {
            return "ItemMetaDetails{" +
                    "path='" + path + '\'' +
                    ", dirName='" + dirName + '\'' +
                    ", fileName='" + fileName + '\'' +
                    ", resName='" + resName + '\'' +
                    '}';
        }
    }
}
