package com.m7.wide.example;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the Eclipse runtime the way the IDE would hold the plug-in: an Equinox framework with
 * the Eclipse bundles of target/bundles, the stand-ins (target/stubs), this plug-in
 * (target/classes) and, as its fragment, the
 * tests and the example driver (target/test-classes). The workspace is made anew under
 * target/runtime.
 */
public class EclipseRuntime {

    /**
     * Plain jars from Maven that Eclipse bundles require by the names the Eclipse releases
     * give them: each is installed as a bundle of that name exporting all its packages.
     */
    private static final Map<String, String> WRAPPED = Map.of(
        "batik-constants", "org.apache.batik.constants",
        "batik-css", "org.apache.batik.css",
        "batik-i18n", "org.apache.batik.i18n",
        "batik-shared-resources", "org.apache.batik.shared.resources",
        "batik-util", "org.apache.batik.util",
        "xmlgraphics-commons", "org.apache.xmlgraphics",
        "xml-apis-ext", "org.w3c.css.sac",
        "commons-jxpath", "org.apache.commons.jxpath");

    private static Bundle sPlugin;

    /**
     * Starts the runtime once per JVM.
     *
     * @return the plug-in's bundle, through which classes of the plug-in and its fragment load
     */
    public static synchronized Bundle start() throws Exception {
        if (sPlugin != null) {
            return sPlugin;
        }
        File target = new File("target").getAbsoluteFile();
        File area = new File(target, "runtime");
        delete(area.toPath());

        Map<String, String> props = new HashMap<>();
        props.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
        props.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
        props.put("osgi.bundles", "");
        props.put("osgi.clean", "true");
        props.put("eclipse.consoleLog", "true");
        // JUnit stays on the class path outside the framework; nothing else leaks in from there.
        // SWT_AWT reaches the JDK's embedded frames (sun.awt; exported by the JVM arguments).
        props.put("osgi.parentClassloader", "app");
        props.put("osgi.compatibility.bootdelegation", "false");
        props.put(Constants.FRAMEWORK_BOOTDELEGATION,
                  "org.junit,org.junit.*,junit.*,org.hamcrest,org.hamcrest.*,sun.awt,sun.awt.*");
        EclipseStarter.setInitialProperties(props);
        BundleContext context = EclipseStarter.startup(new String[0], null);

        List<Bundle> bundles = new ArrayList<>();
        File[] jars = new File(target, "bundles").listFiles();
        for (File jar : jars) {
            String name = jar.getName().replaceFirst("-[0-9].*", "");
            if (WRAPPED.containsKey(name)) {
                jar = wrap(jar, WRAPPED.get(name), new File(area, "wrapped"));
            }
            else if (symbolicName(jar) == null || name.equals("org.eclipse.osgi")) {
                continue;
            }
            bundles.add(context.installBundle("reference:" + jar.toURI()));
        }
        bundles.add(context.installBundle("reference:" + new File(target, "stubs").toURI()));
        Bundle plugin = context.installBundle("reference:" + new File(target, "classes").toURI());
        bundles.add(plugin);
        context.installBundle("reference:" + new File(target, "test-classes").toURI());
        context.getBundle(0).adapt(FrameworkWiring.class).resolveBundles(null);

        for (Bundle bundle : bundles) {
            if (bundle.getState() == Bundle.INSTALLED) {
                System.err.println("not resolved: " + bundle.getSymbolicName());
            }
            if (bundle.getHeaders().get(Constants.FRAGMENT_HOST) != null) {
                continue;
            }
            try {
                bundle.start(Bundle.START_ACTIVATION_POLICY);
            }
            catch (Exception ex) {
                System.err.println("not started: " + bundle.getSymbolicName() + ": " + ex.getMessage());
            }
        }
        sPlugin = plugin;
        return plugin;
    }

    /**
     * Stops the runtime.
     */
    public static synchronized void stop() throws Exception {
        EclipseStarter.shutdown();
        sPlugin = null;
    }

    private static String symbolicName(File jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            return manifest == null ? null
                : manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
        }
    }

    /**
     * Copies a jar with a manifest that makes it a bundle of the given name, version taken from
     * the file name, exporting every package that holds a class.
     */
    private static File wrap(File jar, String symbolicName, File folder) throws IOException {
        String version = jar.getName().replaceFirst("^.*?-([0-9][0-9.]*)[^0-9]*.*\\.jar$", "$1")
            .replaceAll("\\.0+([0-9])", ".$1");
        Set<String> packages = new TreeSet<>();
        File wrapped = new File(folder, jar.getName());
        folder.mkdirs();
        try (JarFile in = new JarFile(jar)) {
            in.stream().filter(e -> e.getName().endsWith(".class") && e.getName().contains("/"))
                .forEach(e -> packages.add(e.getName().substring(0, e.getName().lastIndexOf('/')).replace('/', '.')));
            Manifest manifest = new Manifest();
            Attributes attrs = manifest.getMainAttributes();
            attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
            attrs.putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
            attrs.putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
            attrs.putValue(Constants.BUNDLE_VERSION, version);
            if (!packages.isEmpty()) {
                attrs.putValue(Constants.EXPORT_PACKAGE, packages.stream()
                    .map(p -> p + ";version=\"" + version + "\"").collect(Collectors.joining(",")));
            }
            attrs.putValue(Constants.DYNAMICIMPORT_PACKAGE, "*");
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(wrapped), manifest)) {
                for (JarEntry entry : Collections.list(in.entries())) {
                    if (!entry.getName().startsWith("META-INF/")) {
                        out.putNextEntry(new JarEntry(entry.getName()));
                        in.getInputStream(entry).transferTo(out);
                    }
                }
            }
        }
        return wrapped;
    }

    private static void delete(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }
}
