/*
 * Opens the executable jar that holds this class and walks every nested jar inside it, at any
 * depth. It reads each nested jar's manifest and warns when two or more jars declare the same
 * Implementation-Vendor-Id and Implementation-Title. check resets two static maps, resolves the
 * outer jar's path, and walks the jars depth-first using a stack. analyzeGavInfo records each jar,
 * and the collected conflicts are logged through ActionLogMsg. Calls to check must not overlap,
 * because both maps are reset and filled in place without any locking.
 */
package com.melnetix.external.tools;

import com.melnetix.web.util.res.StringManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.loader.jar.JarFile;

public class ConflictDependencyCheckUtil {
    private static final Log log = LogFactory.getLog(ConflictDependencyCheckUtil.class);
    private static final StringManager sm = StringManager.getManager("com.melnetix.external.tools");

    /**
     * 存储 GAV 信息的容器
     */
    private static class GavInfo {
        private final String groupId;
        private final String artifactId;
        private final String version;
        private final String jarName;

        GavInfo(String groupId, String artifactId, String version, String jarName) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
            this.jarName = jarName;
        }

        @Override
        public String toString() {
            // Produces the report line for one jar, e.g. g:a:1.0 (a-1.0.jar); the version prints
            // as null when the manifest lacks Implementation-Version.
            return String.format("%s:%s:%s (%s)", groupId, artifactId, version, jarName);
        }
    }

    // 一级哈希表：按 groupId:artifactId 缓存首次出现的 GAV 信息
    private static final Map<String, GavInfo> gavCache = new LinkedHashMap<>();
    // 二级哈希表仅用于存储冲突记录（最终冲突列表）
    private static final Map<String, Set<String>> conflictMap = new LinkedHashMap<>();

    public static void check() throws Exception {
        // 主方法：入口点
        gavCache.clear();
        // Both maps are cleared first so that a repeated call does not report jars seen by an
        // earlier run.
        conflictMap.clear();
        try {
            // 获取自身 jar 路径
            String path = getParentJarPath();

            // 处理顶层 JAR
            try (JarFile jar = new JarFile(new File(path))) {
                processJarFile(jar);
            }

            // 生成冲突报告
            generateConflictReport();
        } catch (IOException e) {
            throw new Exception("Failed to analyze dependencies", e);
        }
    }

    // 获取当前自身的Jar路径
    private static String getParentJarPath() {
        // A location path such as file:/app/app.jar!/BOOT-INF/classes!/ is cut at the first "!"
        // and loses its "file:" prefix, which leaves /app/app.jar.
        String path = ConflictDependencyCheckUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();

        // 只保留第一个 "!" 之前的部分
        if (path.contains("!")) {
            path = path.split("!")[0];
        }

        // 去掉 "file:" 前缀
        if (path.startsWith("file:")) {
            path = path.substring("file:".length());
        }

        // Percent escapes are decoded here, so %20 becomes a space; characters that are illegal in
        // a URI make URI.create throw.
        return URI.create(path).getPath();
    }

    // 处理当前Jar文件
    private static void processJarFile(JarFile jar) throws IOException {
        Deque<JarFile> jarStack = new ArrayDeque<>();
        jarStack.push(jar);

        while (!jarStack.isEmpty()) {
            // Each popped jar is closed after its entries are scanned, while the nested jars it
            // pushed stay open on the stack until they are popped in turn.
            try (JarFile currentJar = jarStack.pop()) {
                processJarEntries(currentJar, jarStack);
            }
        }
    }

    // 遍历当前Jar的内部文件
    private static void processJarEntries(JarFile jar, Deque<JarFile> jarStack) throws IOException {
        Enumeration<JarEntry> entries = jar.entries();

        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();

            if (entry.getName().endsWith(".jar")) {
                JarFile nestedJar = jar.getNestedJarFile(entry);
                // Each nested jar is analyzed before it is pushed, so only nested jars are
                // analyzed and the outer jar itself never is.
                analyzeGavInfo(nestedJar);
                jarStack.push(nestedJar);
            }
        }
    }

    // 分析并检测GAV冲突信息
    private static void analyzeGavInfo(JarFile jar) throws IOException {
        Manifest manifest = jar.getManifest();
        // Jars without a manifest are skipped, as are jars missing a vendor id or title.
        if (manifest == null) return;

        Attributes attrs = manifest.getMainAttributes();
        String groupId = attrs.getValue("Implementation-Vendor-Id");
        String artifactId = attrs.getValue("Implementation-Title");
        String version = attrs.getValue("Implementation-Version");
        String jarName = getJarName(jar);

        // 如果关键字段不全则跳过（防止NPE问题）
        if (groupId == null || artifactId == null) return;

        // 生成唯一键（格式——groupId:artifactId）
        String key = String.format("%s:%s", groupId, artifactId);
        // Jars are matched by groupId:artifactId alone, so different versions of one artifact, or
        // two copies of the same one, both count as a conflict.
        GavInfo newGav = new GavInfo(groupId, artifactId, version, jarName);

        // 使用 compute 避免显式 containsKey 检查
        gavCache.compute(key, (k, existing) -> {
            // The LinkedHashSet removes duplicate lines. A third copy therefore adds only its own
            // line, and two identical copies still report the key with a single line.
            if (existing != null) {
                // 发现冲突，记录到二级哈希表
                conflictMap.computeIfAbsent(k, x -> new LinkedHashSet<>())
                        .addAll(Arrays.asList(existing.toString(), newGav.toString()));
                // Returning the existing entry keeps the first-seen jar as the one that every
                // later duplicate is compared against.
                return existing; // 保留最初的记录
            }
            return newGav; // 值不存在时，添加第一个实例
        });
    }

    // 获取Jar包的文件名（含扩展名）
    private static String getJarName(JarFile jar) {
        String path = jar.getName();
        int lastSlash = path.lastIndexOf(File.separatorChar);
        return (lastSlash == -1) ? path : path.substring(lastSlash + 1);
    }

    // 生成冲突检测报告
    private static void generateConflictReport() {
        // When no conflicts were found, nothing is logged.
        if (conflictMap.isEmpty()) return;

        StringBuilder report = new StringBuilder("\nDependency conflicts detected:\n");
        conflictMap.forEach((key, jars) -> {
            report.append("Conflict: ").append(key).append("\n");
            // Each clashing jar is listed under its key on an indented line with an arrow marker.
            jars.forEach(j -> report.append("  \u279c ").append(j).append("\n"));
            report.append("\n");
        });

        // The report text becomes the description section, and the localized advice becomes the
        // action section of the boxed warning.
        log.warn(ActionLogMsg.infoMissing(report.toString(), sm.getString("melnetix.conflict.jar.consider")));
    }
}
