import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Packs the built-in apps (one folder each) into the pre-install package that PrepkgFileManager
 * reads, big-endian: the files' bytes, then each app's skin file table (int count, then per file
 * int path length, path, long offset, int length), then the app index (magic 0xABBE 0xBABE,
 * short app count, per app its name, its infixed paths and its skins), and last the index's
 * offset as a long. Each app gets one skin that suits any screen.
 *
 * Usage: java PackApps.java <apps folder> <package file>
 */
public class PackApps {
    public static void main(String[] args) throws IOException {
        File[] apps = new File(args[0]).listFiles(File::isDirectory);
        Arrays.sort(apps);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        long[] tableOffsets = new long[apps.length];
        int[] tableLengths = new int[apps.length];
        List<List<File>> appFiles = new ArrayList<>();
        List<List<Long>> fileOffsets = new ArrayList<>();
        for (File app : apps) {
            List<File> files = new ArrayList<>();
            list(app, files);
            List<Long> offsets = new ArrayList<>();
            for (File f : files) {
                offsets.add((long) out.size());
                out.write(Files.readAllBytes(f.toPath()));
            }
            appFiles.add(files);
            fileOffsets.add(offsets);
        }
        for (int i = 0; i < apps.length; i++) {
            tableOffsets[i] = out.size();
            List<File> files = appFiles.get(i);
            out.writeInt(files.size());
            for (int j = 0; j < files.size(); j++) {
                byte[] path = apps[i].toPath().relativize(files.get(j).toPath()).toString().replace('\\', '/')
                        .getBytes(StandardCharsets.UTF_8);
                out.writeInt(path.length);
                out.write(path);
                out.writeLong(fileOffsets.get(i).get(j));
                out.writeInt((int) files.get(j).length());
            }
            tableLengths[i] = (int) (out.size() - tableOffsets[i]);
        }
        long index = out.size();
        out.writeShort(0xABBE);
        out.writeShort(0xBABE);
        out.writeShort(apps.length);
        for (int i = 0; i < apps.length; i++) {
            byte[] name = apps[i].getName().getBytes(StandardCharsets.UTF_8);
            out.writeShort(name.length);
            out.write(name);
            out.writeShort(0); // no infixed paths
            out.writeShort(1); // one skin
            out.writeShort(0); // smallest width: any
            out.writeShort(320); // width
            out.writeShort(0); // height: any
            out.writeInt((int) tableOffsets[i]);
            out.writeInt(tableLengths[i]);
        }
        out.writeLong(index);
        File target = new File(args[1]);
        target.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(target)) {
            bytes.writeTo(fos);
        }
    }

    private static void list(File dir, List<File> files) {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                list(child, files);
            } else {
                files.add(child);
            }
        }
    }
}
