// Host stand-in: the file service factory.
package kd.bos.fileservice;

public class FileServiceFactory {
    private static final FileService IMAGES = new FileService();

    public static FileService getImageFileService() {
        return IMAGES;
    }
}
