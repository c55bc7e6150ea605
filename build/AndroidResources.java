import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin before compiling: unpacks each AAR's classes onto the class
 * path, hands its res/ to Debian's aapt (v1) with the few rewrites aapt v1 needs, and builds the
 * resource APK that Robolectric reads together with the libraries' R classes.
 * Args: target dir, framework-res.apk, android-all jar.
 */
public class AndroidResources {
    static Path target, classes, aarRes, gen;

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]);
        Path frameworkRes = Paths.get(args[1]);
        Path androidAll = Paths.get(args[2]);
        classes = target.resolve("classes");
        aarRes = target.resolve("aar-res");
        gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            ds.forEach(aars::add);
        }
        Collections.sort(aars);
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            Path out = aarRes.resolve(name);
            String pkg = unpack(aar, out);
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            // com.parse.R is the app's own copy (src/main/java/com/parse/R.java).
            if (pkg != null && !pkg.equals("com.parse") && Files.exists(out.resolve("R.txt"))
                    && Files.size(out.resolve("R.txt")) > 0 && !packages.contains(pkg)) packages.add(pkg);
        }
        pinResources(Paths.get("src/main/res"), Paths.get("src/main/java/com/talrivex/xcodedevelopers/R.java"));
        Path ext = frameworkExtension(androidAll);
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-I", ext.toString(),
                "-I", frameworkRes.toString(), "-S", "src/main/res"));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", apk.toString()));
        run(cmd);
        // The first commit's R.java is the app's R class.
        Files.deleteIfExists(gen.resolve("com/talrivex/xcodedevelopers/R.java"));
        try (var walk = Files.walk(gen)) {
            for (Path p : walk.filter(f -> f.toString().endsWith(".java")).toList()) {
                String s = Files.readString(p);
                Files.writeString(p, s.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\n\\s*\n", "\n"));
            }
        }
    }

    /**
     * Writes res/values/public.xml: each resource that src/main/res defines is pinned to the id
     * that the first commit's R.java gives it, so numeric ids in the code keep their values.
     */
    static void pinResources(Path res, Path rJava) throws IOException {
        Map<String, Map<String, String>> r = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            if (c.find()) r.put(type = c.group(1), new TreeMap<>());
            else if (f.find() && type != null) r.get(type).put(f.group(1), f.group(2));
        }
        Set<String> defined = new TreeSet<>(), layoutIds = new TreeSet<>();
        Map<String, String> styleNames = new HashMap<>();
        Pattern value = Pattern.compile("<(string|color|dimen|style|bool|integer|string-array|integer-array|array|plurals)\\s+name=\"([^\"]+)\"");
        Pattern item = Pattern.compile("<item\\s+(?:name=\"([^\"]+)\"\\s+type=\"(\\w+)\"|type=\"(\\w+)\"\\s+name=\"([^\"]+)\")");
        Pattern newId = Pattern.compile("@\\+id/(\\w+)");
        try (var walk = Files.walk(res)) {
            for (Path f : walk.filter(Files::isRegularFile).sorted().toList()) {
                String dir = f.getParent().getFileName().toString().replaceFirst("-.*", "");
                String name = f.getFileName().toString().replaceFirst("\\..*", "");
                if (name.equals("public")) continue;
                if (!dir.equals("values")) defined.add(dir + "/" + name);
                if (!f.toString().endsWith(".xml")) continue;
                String s = Files.readString(f);
                Matcher m = value.matcher(s);
                while (m.find()) {
                    String t = m.group(1).endsWith("array") ? "array" : m.group(1);
                    defined.add(t + "/" + m.group(2).replace('.', '_'));
                    if (t.equals("style")) styleNames.put(m.group(2).replace('.', '_'), m.group(2));
                }
                m = item.matcher(s);
                while (m.find()) defined.add(m.group(2) != null ? m.group(2) + "/" + m.group(1) : m.group(3) + "/" + m.group(4));
                m = newId.matcher(s);
                while (m.find()) layoutIds.add(m.group(1));
            }
        }
        // An id pinned by <public> must also be declared in values: those that only layouts create.
        StringBuilder decl = new StringBuilder();
        for (String id : layoutIds)
            if (defined.add("id/" + id) && r.get("id").containsKey(id))
                decl.append("    <item type=\"id\" name=\"").append(id).append("\" />\n");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Written by build/AndroidResources.java from R.java: do not edit. -->\n<resources>\n");
        for (String d : defined) {
            String t = d.substring(0, d.indexOf('/')), n = d.substring(d.indexOf('/') + 1);
            String id = r.getOrDefault(t, Map.of()).get(n);
            if (id == null) continue;
            String resName = t.equals("style") ? styleNames.getOrDefault(n, n.replace('_', '.')) : n;
            out.append("    <public type=\"").append(t).append("\" name=\"").append(resName).append("\" id=\"").append(id).append("\" />\n");
        }
        out.append(decl).append("</resources>\n");
        Path pub = res.resolve("values/public.xml");
        if (!Files.exists(pub) || !Files.readString(pub).contentEquals(out)) Files.writeString(pub, out);
    }

    /** Unpacks classes and res of one AAR (once per version); returns its package name. */
    static String unpack(Path aar, Path out) throws IOException {
        Path stamp = out.resolve(".done");
        String pkg = null;
        if (!Files.exists(stamp)) {
            deleteTree(out);
            Files.createDirectories(out);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in); }
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path f = out.resolve(n);
                        Files.createDirectories(f.getParent());
                        byte[] b = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/") && n.endsWith(".xml")) b = rewrite(n, new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(f, b);
                    }
                }
            }
            inlineMacros(out.resolve("res"));
            Files.writeString(stamp, "");
        }
        Path manifest = out.resolve("AndroidManifest.xml");
        if (Files.exists(manifest)) {
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (m.find()) pkg = m.group(1);
        }
        return pkg;
    }

    static void unjar(InputStream in) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("module-info.class") || n.matches("META-INF/.*\\.(SF|RSA|DSA|MF)")) continue;
            Path f = classes.resolve(n);
            Files.createDirectories(f.getParent());
            Files.write(f, z.readAllBytes());
        }
    }

    /** What aapt v1 can't read in aapt2-era resources. */
    static String rewrite(String name, String s) {
        s = s.replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>");
        s = s.replaceAll("<id name=(\"[^\"]*\")\\s*>\\s*</id>", "<item type=\"id\" name=$1/>");
        s = s.replaceAll("<dimen name=(\"[^\"]*\")>([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=$1>$2</item>");
        if (name.startsWith("res/values")) {
            // android: attrs re-declared in a styleable must not carry a format.
            s = s.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
        }
        if (name.startsWith("res/layout")) s = s.replaceAll("\"@id/", "\"@+id/");
        return s;
    }

    /** Drops material's macro definitions and puts their values in place of @macro/ references. */
    static void inlineMacros(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        Map<String, String> macros = new HashMap<>();
        Pattern def = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        List<Path> files;
        try (var walk = Files.walk(res)) { files = walk.filter(f -> f.toString().endsWith(".xml")).toList(); }
        for (Path f : files) {
            String s = Files.readString(f);
            Matcher m = def.matcher(s);
            boolean found = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); found = true; }
            if (found) Files.writeString(f, def.matcher(s).replaceAll(""));
        }
        if (macros.isEmpty()) return;
        for (Path f : files) {
            String s = Files.readString(f);
            if (!s.contains("@macro/")) continue;
            for (int i = 0; i < 5 && s.contains("@macro/"); i++)
                for (var e : macros.entrySet()) s = s.replace("@macro/" + e.getKey() + "<", e.getValue() + "<")
                        .replace("\"@macro/" + e.getKey() + "\"", "\"" + e.getValue() + "\"");
            Files.writeString(f, s);
        }
    }

    /** API 31+ framework resources that the API 29 framework-res.apk lacks, pinned to their real ids. */
    static Path frameworkExtension(Path androidAll) throws Exception {
        Path dir = target.resolve("framework-ext");
        Path apk = dir.resolve("framework-ext.apk");
        if (Files.exists(apk)) return apk;
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Map<String, Integer> attrs = new TreeMap<>(), colors = new TreeMap<>();
        try (ZipFile zip = new ZipFile(androidAll.toFile())) {
            attrs.put("lStar", staticInt(zip, "android/R$attr.class", "lStar"));
            for (String c : fieldNames(zip, "android/R$color.class"))
                if (c.startsWith("system_")) colors.put(c, staticInt(zip, "android/R$color.class", c));
        }
        StringBuilder v = new StringBuilder("<resources>\n");
        v.append("<attr name=\"lStar\" format=\"float\"/>\n<public type=\"attr\" name=\"lStar\" id=\"")
                .append(String.format("0x%08x", attrs.get("lStar"))).append("\"/>\n");
        for (var e : colors.entrySet())
            v.append("<color name=\"").append(e.getKey()).append("\">#ff000000</color>\n<public type=\"color\" name=\"")
                    .append(e.getKey()).append("\" id=\"").append(String.format("0x%08x", e.getValue())).append("\"/>\n");
        v.append("</resources>\n");
        Files.writeString(dir.resolve("res/values/values.xml"), v);
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static List<String> fieldNames(ZipFile zip, String cls) throws Exception {
        return new ClassFields(zip.getInputStream(zip.getEntry(cls)).readAllBytes()).names();
    }

    static int staticInt(ZipFile zip, String cls, String field) throws Exception {
        return new ClassFields(zip.getInputStream(zip.getEntry(cls)).readAllBytes()).constant(field);
    }

    /** Reads the ConstantValue of static final int fields from a class file. */
    static class ClassFields {
        final Map<String, Integer> values = new LinkedHashMap<>();
        ClassFields(byte[] b) throws IOException {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            in.skipBytes(8);
            int n = in.readUnsignedShort();
            Object[] pool = new Object[n];
            for (int i = 1; i < n; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1 -> pool[i] = in.readUTF();
                    case 3 -> pool[i] = in.readInt();
                    case 4 -> in.skipBytes(4);
                    case 5, 6 -> { in.skipBytes(8); i++; }
                    case 7, 8, 16, 19, 20 -> in.skipBytes(2);
                    case 15 -> in.skipBytes(3);
                    default -> in.skipBytes(4);
                }
            }
            in.skipBytes(6);
            in.skipBytes(2 * in.readUnsignedShort());
            int fields = in.readUnsignedShort();
            for (int f = 0; f < fields; f++) {
                in.skipBytes(2);
                String name = (String) pool[in.readUnsignedShort()];
                in.skipBytes(2);
                int ac = in.readUnsignedShort();
                for (int a = 0; a < ac; a++) {
                    String an = (String) pool[in.readUnsignedShort()];
                    int len = in.readInt();
                    if (an.equals("ConstantValue")) {
                        Object c = pool[in.readUnsignedShort()];
                        if (c instanceof Integer i) values.put(name, i);
                    } else in.skipBytes(len);
                }
            }
        }
        List<String> names() { return new ArrayList<>(values.keySet()); }
        int constant(String f) { return values.get(f); }
    }

    static void run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 3)));
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var walk = Files.walk(p)) {
            for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
