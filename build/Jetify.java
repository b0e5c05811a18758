// Rewrites android.support.* references in library class files to their androidx.* names (Gradle's Jetifier is
// not on Maven Central). Run with the JDK's single-file launcher and ASM on the class path:
//   java -cp asm.jar:asm-commons.jar Jetify.java <classes dir>...
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Jetify has no state of its own: main builds one remapper and rewrites the class files of each
 * directory given on the command line.
 */
public class Jetify {
    // Longest prefix first.
    static final String[][] MAP = {
        {"android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"},
        {"android/support/v4/view/PagerAdapter", "androidx/viewpager/widget/PagerAdapter"},
        {"android/support/v4/view/animation/", "androidx/interpolator/view/animation/"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout"},
        {"android/support/v4/widget/SwipeRefreshLayout", "androidx/swiperefreshlayout/widget/SwipeRefreshLayout"},
        {"android/support/v4/widget/ViewDragHelper", "androidx/customview/widget/ViewDragHelper"},
        {"android/support/v4/widget/", "androidx/core/widget/"},
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/", "androidx/core/app/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/graphics/", "androidx/core/graphics/"},
        {"android/support/v4/util/", "androidx/core/util/"},
        {"android/support/v4/os/", "androidx/core/os/"},
        {"android/support/v4/text/", "androidx/core/text/"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/GridLayoutManager", "androidx/recyclerview/widget/GridLayoutManager"},
        {"android/support/v7/widget/StaggeredGridLayoutManager", "androidx/recyclerview/widget/StaggeredGridLayoutManager"},
        {"android/support/v7/widget/", "androidx/appcompat/widget/"},
        {"android/support/v7/app/", "androidx/appcompat/app/"},
        {"android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"},
        {"android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    /**
     * Each argument is a directory root, and the same remapper serves every class in every root.
     */
    public static void main(String[] args) throws IOException {
        Remapper remapper = new Remapper() {
            @Override public String map(String name) {
                // ASM calls this for each internal class name. MAP is scanned in array order, the
                // first prefix that matches wins, and the rest of the name is kept. For example,
                // android/support/v7/widget/RecyclerView$Adapter hits the RecyclerView entry
                // before the generic v7 widget entry and becomes
                // androidx/recyclerview/widget/RecyclerView$Adapter.
                for (String[] m : MAP) if (name.startsWith(m[0])) return m[1] + name.substring(m[0].length());
                // Names that match no prefix, including every non-support name, are returned
                // unchanged.
                return name;
            }
        };
        // The count covers all directories together.
        int changed = 0;
        for (String dir : args) {
            Path root = Paths.get(dir);
            // androidx.core keeps AIDL stubs under android/support: such a library is left as it is.
            if (Files.isDirectory(root.resolve("android/support"))) continue;
            List<Path> classes;
            // try-with-resources closes the directory walk, and the paths are collected before any
            // file is rewritten.
            try (Stream<Path> s = Files.walk(root)) {
                classes = s.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
            }
            for (Path p : classes) {
                byte[] in = Files.readAllBytes(p);
                // ISO-8859-1 turns each byte into one character, and the ASCII prefix has the same
                // bytes in a class file's string constants. So this plain text search passes over
                // classes that never mention the prefix, and those are neither parsed, written nor
                // counted.
                if (!new String(in, "ISO-8859-1").contains("android/support/")) continue;
                ClassReader reader = new ClassReader(in);
                // With flag 0, the writer recomputes neither stack frames nor max sizes, so it
                // needs no class loading. It writes the frames it is given, whose type names the
                // remapper has already renamed.
                ClassWriter writer = new ClassWriter(0);
                // ClassRemapper renames the types in class, field and method references,
                // descriptors and signatures on their way from the reader to the writer.
                reader.accept(new ClassRemapper(writer, remapper), 0);
                // The file is overwritten in place and counted whenever it passed the byte check,
                // whether or not any name in it matched an entry.
                Files.write(p, writer.toByteArray());
                changed++;
            }
        }
        System.out.println("Jetify: rewrote " + changed + " classes");
    }
}
