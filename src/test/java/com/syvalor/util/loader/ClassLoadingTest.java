package com.syvalor.util.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syvalor.util.resource.FileSystemResource;
import com.syvalor.util.resource.JarEntryResource;
import com.syvalor.util.resource.Resource;

public class ClassLoadingTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** compiles name/source pairs into dir */
    private static File compile(File dir, String classPath, String... nameAndSrc) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        List<JavaFileObject> units = new ArrayList<JavaFileObject>();
        for (int i = 0; i < nameAndSrc.length; i += 2) {
            final String src = nameAndSrc[i + 1];
            units.add(new SimpleJavaFileObject(URI.create("string:///" + nameAndSrc[i].replace('.', '/') + ".java"),
                    JavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return src;
                }
            });
        }
        dir.mkdirs();
        List<String> opts = new ArrayList<String>();
        Collections.addAll(opts, "-d", dir.getPath());
        if (classPath != null) {
            Collections.addAll(opts, "-classpath", classPath);
        }
        assertTrue(javac.getTask(null, null, null, opts, null, units).call());
        return dir;
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static File jar(File jarFile, File dir) throws Exception {
        JarOutputStream jos = new JarOutputStream(new FileOutputStream(jarFile));
        try {
            addToJar(jos, dir, "");
        } finally {
            jos.close();
        }
        return jarFile;
    }

    private static void addToJar(JarOutputStream jos, File dir, String prefix) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addToJar(jos, f, prefix + f.getName() + "/");
            } else {
                jos.putNextEntry(new JarEntry(prefix + f.getName()));
                jos.write(Files.readAllBytes(f.toPath()));
                jos.closeEntry();
            }
        }
    }

    private static String read(Resource res) throws Exception {
        InputStream is = res.getInputStream();
        try {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    private static String same(String who) {
        return "package p; public class Same { public String toString() { return \"" + who + "\"; } }";
    }

    @Test
    public void configurableAndShareClassLoaderFromJarAndFolder() throws Exception {
        File parentDir = compile(tmp.newFolder("parent"), null, "p.Same", same("parent"));
        File childJarDir = compile(tmp.newFolder("childJar"), null, "p.Same", same("child"));
        write(new File(childJarDir, "res/a.txt"), "in jar");
        File childJar = jar(new File(tmp.getRoot(), "child.jar"), childJarDir);
        File childDir = compile(tmp.newFolder("childDir"), null, "q.Only", "package q; public class Only {}");
        write(new File(childDir, "res/b.txt"), "in folder");
        URL[] urls = { childJar.toURI().toURL(), childDir.toURI().toURL() };
        URLClassLoader parent = new URLClassLoader(new URL[] { parentDir.toURI().toURL() },
                ClassLoadingTest.class.getClassLoader());

        ConfigurableClassLoader parentFirst = new ConfigurableClassLoader(urls, parent);
        assertEquals("parent", parentFirst.loadClass("p.Same").getDeclaredConstructor().newInstance().toString());
        assertSame(parentFirst, parentFirst.loadClass("q.Only").getClassLoader());
        Resource jarRes = parentFirst.getSelfResource("res/a.txt");
        assertTrue(jarRes instanceof JarEntryResource);
        assertEquals("in jar", read(jarRes));
        Resource fileRes = parentFirst.getSelfResource("res/b.txt");
        assertTrue(fileRes instanceof FileSystemResource);
        assertEquals("in folder", read(fileRes));
        parentFirst.close();
        assertNull(parentFirst.getSelfResource("res/a.txt"));

        ConfigurableClassLoader childFirst = new ConfigurableClassLoader(urls, parent);
        childFirst.setParentFirst(false);
        assertEquals("child", childFirst.loadClass("p.Same").getDeclaredConstructor().newInstance().toString());
        assertTrue(Collections.list(childFirst.getResources("res/a.txt")).get(0).toString().contains("child.jar"));
        childFirst.close();

        // a class exported by one ShareClassLoader is loaded by it for the loaders importing it
        ShareClassLoader exporter = new ShareClassLoader(new URL[] { childDir.toURI().toURL() }, parent);
        exporter.addExportClass("q.Only");
        ShareClassLoader importer = new ShareClassLoader(new URL[] { childJar.toURI().toURL() }, parent);
        importer.addImportClassLoader(exporter);
        assertSame(exporter, importer.loadClass("q.Only").getClassLoader());
        exporter.close();
        importer.close();
    }

    @Test
    public void jarInFolderWithSpaceIsUsableAndAddedAgainAfterClose() throws Exception {
        File dir = compile(tmp.newFolder("sp"), null, "s.Sp", "package s; public class Sp {}");
        File jarFile = jar(new File(tmp.newFolder("lib dir"), "sp.jar"), dir);
        URL url = jarFile.toURI().toURL();
        ConfigurableClassLoader cld = new ConfigurableClassLoader(new URL[] { url }, null);
        assertSame(cld, cld.loadClass("s.Sp").getClassLoader());
        assertNotNull(cld.getJarURLConnection(jarFile.getPath()));
        cld.close();
        assertNull(cld.getSelfResource("s/Sp.class"));
        cld.addURL(url);
        assertNotNull(cld.getSelfResource("s/Sp.class"));
        cld.close();
    }

    /** mod2 exports m2.Greeter; mod1 (module class m1.Mod1) imports mod2 and offers the service "svc" */
    private File[] makeModules() throws Exception {
        File mod2Dir = compile(tmp.newFolder("mod2"), null, "m2.Greeter",
                "package m2; public class Greeter { public String hello(String s) { return \"hello \" + s; } }");
        String cp = new File(DynamicModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath()
                + File.pathSeparator + mod2Dir.getPath();
        File mod1Dir = compile(tmp.newFolder("mod1"), cp,
                "m1.Svc", "package m1; public class Svc implements com.syvalor.util.loader.DynModService {"
                        + " public Object doIt(String cmd, Object... args) { return new m2.Greeter().hello(cmd); } }",
                "m1.Mod1", "package m1; import com.syvalor.util.loader.*;"
                        + " public class Mod1 extends DynamicModule {"
                        + " public Mod1(DynamicModuleCfg c, ShareClassLoader l, Object a) { super(c, l, a); }"
                        + " public void start(DynamicModuleMgr m) { putService(\"svc\", new Svc()); } }");
        return new File[] { jar(new File(tmp.getRoot(), "mod1.jar"), mod1Dir), mod2Dir };
    }

    @Test
    public void dynamicModuleLoadExportReloadRemove() throws Exception {
        File[] paths = makeModules();
        DynamicModuleMgr mgr = new DynamicModuleMgr(null);
        DynamicModule mod1 = new DynamicModuleCfg("mod1", "m1.Mod1", new String[] { paths[0].getPath() }, null,
                new String[] { "mod2" }).makeItAsDynamicModule(null, true);
        DynamicModule mod2 = new DynamicModuleCfg("mod2", null, new String[] { paths[1].getPath() },
                new String[] { "m2.Greeter" }, null).makeItAsDynamicModule(null, true);
        mgr.addDynamicModule(mod1, mod2);

        assertEquals("hello tom", mgr.getDynModService("mod1", "svc").doIt("tom"));
        assertSame(mod2.getShareLoader(), mod1.getShareLoader().loadClass("m2.Greeter").getClassLoader());

        DynamicModule reloaded = mgr.reloadDynamicModule("mod1");
        assertNotSame(mod1, reloaded);
        assertNull(mod1.getShareLoader());
        assertSame(reloaded, mgr.getDynamicModule("mod1"));
        assertNotSame(mod1.getClass(), reloaded.getClass());
        assertEquals("hello ann", mgr.getDynModService("mod1", "svc").doIt("ann"));

        assertSame(mod2, mgr.removeDynamicModule("mod2"));
        assertNull(mgr.getDynamicModule("mod2"));
        assertNull(mod2.getShareLoader());
        mgr.removeAllModule();
        assertTrue(mgr.getModList().isEmpty());
    }

    @Test
    public void cfgDynamicModuleMgrFromJsonConfig() throws Exception {
        File[] paths = makeModules();
        File cfg = new File(tmp.getRoot(), "modules.json");
        write(cfg, "{\"mod1\":{\"classPaths\":[\"" + paths[0].getPath().replace("\\", "/") + "\"],"
                + "\"importDynModNames\":[\"mod2\"],\"uriDispatcherClsName\":[]},"
                + "\"mod2\":{\"classPaths\":[\"" + paths[1].getPath().replace("\\", "/") + "\"],"
                + "\"exportClasses\":[\"m2.Greeter\"],\"parentFirst\":false,\"uriDispatcherClsName\":[]}}");
        CfgDynamicModuleMgr mgr = new CfgDynamicModuleMgr(cfg.getPath(), null);
        assertEquals(2, mgr.getModList().size());
        DynamicModule mod1 = mgr.getDynamicModule("mod1");
        DynamicModule mod2 = mgr.getDynamicModule("mod2");
        assertNotNull(mod1);
        assertTrue(mod1.getShareLoader().isParentFirst());
        assertTrue(!mod2.getShareLoader().isParentFirst());
        assertSame(mod2.getShareLoader(), mod1.getShareLoader().loadClass("m2.Greeter").getClassLoader());
        Object greeter = mod1.instanceClass("m2.Greeter");
        assertEquals("hello x", greeter.getClass().getMethod("hello", String.class).invoke(greeter, "x"));

        DynamicModule reloaded = mgr.reloadDynamicModule("mod2");
        assertNotSame(mod2.getShareLoader(), reloaded.getShareLoader());
        assertSame(reloaded.getShareLoader(), mod1.getShareLoader().loadClass("m2.Greeter").getClassLoader());
        assertNull(mgr.reloadDynamicModule("mod3"));
        mgr.removeAllModule();
    }
}
