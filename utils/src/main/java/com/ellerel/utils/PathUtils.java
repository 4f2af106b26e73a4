/*
 * Wraps java.nio and java.io file operations in methods that log and swallow errors and report the
 * outcome as a boolean or an empty value. Many methods check pathExist first, so a missing path
 * usually means a no-op or a default result. Recursive operations walk the tree with Files.walk
 * and sort paths in reverse so children come before their parent, which lets a directory be
 * removed after its contents. testFile and waitFileFree poll with ThreadUtils.sleep to judge
 * whether files are still being written.
 */
package com.ellerel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PathUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PathUtils.class);

    private PathUtils() {
    }

    /**
     * A null or empty name returns false without touching the file system.
     */
    public static boolean pathExist(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        return new File(fileName).exists();
    }

    public static boolean pathExist(Path filePath) {
        if (!Common.isEmpty(filePath)) {
            return filePath.toFile().exists();
        }
        return false;
    }

    /**
     * Takes the text after the last dot of the final path element. Examples: "dir/a.tar.gz" gives
     * "gz", ".bashrc" gives "bashrc", and a name with no dot gives an empty string.
     */
    public static String getPathExt(Path filePath) {
        if (!Common.isEmpty(filePath)) {
            final String path = filePath.getFileName().toString();
            final int dotIndex = path.lastIndexOf('.');
            final int separatorIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
            if (dotIndex > separatorIndex) {
                return path.substring(dotIndex + 1);
            }
        }
        return "";
    }

    /**
     * Reads the whole file as a UTF-8 String and trims it, so leading and trailing whitespace and
     * newlines are lost. A missing file or a read error, including malformed UTF-8, gives an empty
     * string.
     */
    public static String getPathContent(Path filePath) {
        if (pathExist(filePath)) {
            try {
                return Files.readString(filePath).trim();
            } catch (Exception e) {
                LOG.trace("Failed to read data:{}", filePath, e);
            }
        }
        return "";
    }

    /**
     * Null data writes an empty file. The options create the file if needed, truncate old content
     * and use SYNC so the data reaches storage before the call returns. The parent directory must
     * already exist, otherwise the call returns false.
     */
    public static boolean setPathContent(Path filePath, String data) {
        if (data == null) {
            data = "";
        }
        try {
            OpenOption[] options = {StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC};
            Files.writeString(filePath, data, options);
            return true;
        } catch (Exception e) {
            LOG.trace(e.getMessage(), e);
        }
        return false;
    }

    /**
     * A directory source copies only the directory entry and not its contents; copyDirectory
     * handles whole trees.
     */
    public static boolean copyPath(Path source, Path destination) {
        boolean result = false;
        if (pathExist(source) && !Common.isEmpty(destination)) {
            try {
                if (pathExist(destination)) {
                    Files.delete(destination);
                }
                Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
                result = true;
            } catch (Exception e) {
                LOG.trace("Failed to copy:{} to:{}", source, destination, e);
            }
        }
        return result;
    }

    /**
     * Chooses the copy by source type. For a single file, the destination's parent is created
     * first because Files.copy does not create missing directories.
     */
    public static void copyFiles(Path sourcePath, Path destinationPath) {
        if (Files.isDirectory(sourcePath)) {
            copyDirectory(sourcePath, destinationPath);
        } else {
            createDirectory(destinationPath.getParent());
            copyPath(sourcePath, destinationPath);
        }
    }

    /**
     * Recreates the source tree under destinationPath. Each directory is created before its files
     * are visited, and each path is mapped by relativizing it against the source and resolving it
     * against the destination, so src/a/b.txt copied from src to dst lands at dst/a/b.txt.
     * Existing files are overwritten, and the first failure stops the walk and is only logged.
     */
    public static void copyDirectory(Path sourcePath, Path destinationPath) {
        if (pathExist(sourcePath) && !Common.isEmpty(destinationPath)) {
            try {
                Files.walkFileTree(sourcePath, new SimpleFileVisitor<>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                            throws IOException {
                        Files.createDirectories(destinationPath.resolve(sourcePath.relativize(dir)));
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                            throws IOException {
                        Files.copy(file, destinationPath.resolve(sourcePath.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (Exception e) {
                LOG.trace("Failed to copy:{} to:{}", sourcePath, destinationPath, e);
            }
        }
    }

    /**
     * Success is confirmed by checking that the destination exists after the move.
     */
    public static boolean renamePath(Path source, Path destination) {
        boolean result = false;
        if (pathExist(source) && !Common.isEmpty(destination)) {
            try {
                Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                result = pathExist(destination);
            } catch (Exception e) {
                LOG.trace("Failed to rename:{} to:{}", source, destination, e);
            }
        }
        return result;
    }

    /**
     * A path that is already absent counts as deleted. A non-empty directory makes deleteIfExists
     * throw, which gives false.
     */
    public static boolean deletePath(Path filePath) {
        if (!pathExist(filePath)) {
            return true;
        }
        try {
            return Files.deleteIfExists(filePath);
        } catch (Exception e) {
            LOG.trace("Failed to delete:{}", filePath, e);
        }
        return false;
    }

    /**
     * After deleting filePath, climbs its parents and deletes each one while it exists, is empty
     * and is not rootPath, stopping at the first that fails a test. Example: with root /r,
     * deleting /r/a/b/f.txt removes b and then a if each becomes empty, but never /r. Path.equals
     * is used, so rootPath must be written in the same form as filePath's parents.
     */
    public static void deletePathWithEmptyDirectoryInRoot(Path rootPath, Path filePath) {
        Path directoryPath;
        if (deletePath(filePath)) {
            while (filePath.getParent() != null) {
                directoryPath = filePath.getParent();
                if (pathExist(directoryPath) && !directoryPath.equals(rootPath)) {
                    if (isDirEmpty(directoryPath)) {
                        if (deletePath(directoryPath)) {
                            // Moving filePath up one level makes the next pass inspect the
                            // grandparent.
                            filePath = directoryPath;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns true when something already exists at the path, even a regular file, or when the
     * directory was created together with all missing parents.
     */
    public static boolean createDirectory(Path directoryPath) {
        if (!pathExist(directoryPath)) {
            try {
                return pathExist(Files.createDirectories(directoryPath));
            } catch (Exception e) {
                LOG.trace("Failed to create directory:{}", directoryPath, e);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * A missing path, or one that cannot be listed such as a regular file, gives false.
     */
    public static boolean isDirEmpty(Path directoryPath) {
        if (pathExist(directoryPath)) {
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(directoryPath)) {
                return !dirStream.iterator().hasNext();
            } catch (IOException e) {
                LOG.trace("Failed to test directory:{}", directoryPath, e);
            }
        }

        return false;
    }

    public static void deleteEmptyDirectory(Path directoryPath) {
        if (pathExist(directoryPath)) {
            if (isDirEmpty(directoryPath)) {
                deletePath(directoryPath);
            }
        }
    }

    public static boolean deleteDirectory(Path directoryPath, boolean withFiles) {
        return deleteDirectory(directoryPath, withFiles, null);
    }

    /**
     * With withFiles, deletes every entry deepest-first, skipping any whose File.toString appears
     * in exclude, then removes the directory only if it ended up empty. File.delete silently fails
     * on non-empty directories, so excluded entries keep their parents. The result is false only
     * when the walk throws; a missing path returns true.
     */
    public static boolean deleteDirectory(Path directoryPath, boolean withFiles, List<String> exclude) {
        if (pathExist(directoryPath) && directoryPath.toFile().isDirectory()) {
            if (withFiles) {
                try (Stream<Path> stream = Files.walk(directoryPath)) {
                    // Reverse natural order puts each entry before its parent, because a parent
                    // path sorts before any path it prefixes.
                    stream.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(file -> acceptFile(file, exclude)).forEach(File::delete);
                } catch (Exception e) {
                    LOG.trace("Failed delete directory:{}", directoryPath, e);
                    return false;
                }
            }
            if (isDirEmpty(directoryPath)) {
                deletePath(directoryPath);
            }
        }
        return true;
    }

    public static boolean cleanDirectory(Path directoryPath) {
        return cleanDirectory(directoryPath, null);
    }

    /**
     * Works like deleteDirectory with files removed, but keeps the root directory itself. Exclude
     * entries must match path strings exactly as Files.walk builds them, which is directoryPath
     * joined with the relative name.
     */
    public static boolean cleanDirectory(Path directoryPath, List<String> exclude) {
        if (pathExist(directoryPath) && directoryPath.toFile().isDirectory()) {
            final String rootPath = directoryPath.toString();
            try (Stream<Path> stream = Files.walk(directoryPath)) {
                stream.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(file -> acceptFile(file, rootPath, exclude)).forEach(File::delete);
            } catch (Exception e) {
                LOG.trace("Failed to clean directory:{}", directoryPath, e);
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty exclude list accepts every file.
     */
    private static boolean acceptFile(File file, List<String> exclude) {
        if (exclude != null) {
            if (!exclude.isEmpty()) {
                return !exclude.contains(file.toString());
            }
        }
        return true;
    }

    /**
     * Rejects the root of the walk so it survives, then applies the exclude list.
     */
    private static boolean acceptFile(File file, String rootPath, List<String> exclude) {
        final String path = file.toString();
        boolean accept = !rootPath.equals(path);
        if (accept) {
            if (exclude != null) {
                if (!exclude.isEmpty()) {
                    accept = !exclude.contains(path);
                }
            }
        }
        return accept;
    }

    /**
     * Truncates every file under the directory to zero length and keeps all files and directories.
     * Directories also pass the filter, but setPathContent fails quietly on them, so only files
     * change.
     */
    public static boolean cleanDirectoryFileContents(Path directoryPath, List<String> exclude) {
        if (pathExist(directoryPath) && directoryPath.toFile().isDirectory()) {
            final String rootPath = directoryPath.toString();
            try (Stream<Path> stream = Files.walk(directoryPath)) {
                stream.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(file -> acceptFile(file, rootPath, exclude)).forEach(item -> setPathContent(item.toPath(), ""));
            } catch (Exception e) {
                LOG.trace("Failed to empty directory files:{}", directoryPath, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts at the last dot: "archive.tar.gz" gives "archive.tar", ".bashrc" gives an empty string,
     * and null gives an empty string.
     */
    public static String getFileNameWithoutExt(String fileName) {
        if (fileName == null) {
            fileName = "";
        }
        int pos = fileName.lastIndexOf('.');
        if (pos > -1) {
            return fileName.substring(0, pos);
        } else {
            return fileName;
        }
    }

    /**
     * Inserts name between the base name and the extension: dir/report.txt with "_1" gives
     * dir/report_1.txt, and dir/README gives dir/README_1. If Common.isEmpty rejects the path, the
     * result is just name as a path.
     */
    public static Path addPathName(Path filePath, String name) {
        LOG.trace("Make file path:{} with prefix {}", filePath, name);
        if (Common.isEmpty(filePath)) {
            return Paths.get(name);
        }
        final String fileName = getFileNameWithoutExt(filePath.getFileName().toString());
        final String ext = getPathExt(filePath);
        // A bare file name has no parent; that case is handled below by returning a relative path.
        filePath = filePath.getParent();
        // A name without an extension gets no dot.
        final String newName = fileName + name + (ext.isEmpty() ? "" : "." + ext);
        if (filePath == null) {
            return Paths.get(newName);
        } else {
            return filePath.resolve(newName);
        }
    }

    /**
     * Returns the same path when the extension already matches. Otherwise only the last extension
     * is swapped, so a.tar.gz with "zip" gives a.tar.zip, and a name with no extension gets "."
     * plus ext appended.
     */
    public static Path replacedPathNameExt(Path filePath, String ext) {
        if (getPathExt(filePath).equals(ext)) {
            return filePath;
        }
        LOG.trace("Make file path:{} with ext {}", filePath, ext);
        final String fileName = getFileNameWithoutExt(filePath.getFileName().toString());
        filePath = filePath.getParent();
        if (filePath == null) {
            return Paths.get(fileName + "." + ext);
        }
        return filePath.resolve(fileName + "." + ext);
    }

    /**
     * Counts the root and every file and directory beneath it; a regular file counts as 1, and a
     * walk error gives 0.
     */
    public static long filesCount(Path sourcePath) {
        try (Stream<Path> stream = Files.walk(sourcePath)) {
            return stream.count();
        } catch (Exception e) {
            LOG.error("Failed count:{}", sourcePath, e);
        }
        return 0;
    }

    /**
     * Opening the file for reading is the lock test. FileNotFoundException, which Java also raises
     * when access is denied or the file is missing, means the file is busy. Other errors are
     * logged and treated as unlocked.
     */
    public static boolean isFileUnlocked(Path filePath) {
        try {
            FileInputStream in = new FileInputStream(filePath.toFile());
            in.close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            LOG.debug("Ignore unknown on file lock test", e);
        }
        return true;
    }

    /**
     * For a directory, every entry below it must pass recursively and the entry count must stay
     * the same across a one-second pause, so a directory that is still receiving files reports
     * false. Each nested directory adds its own pause.
     */
    public static boolean testFile(Path sourcePath) {
        boolean result = false;
        LOG.trace("Check:{}", sourcePath);
        try {
            if (sourcePath.toFile().isDirectory()) {
                final long count = filesCount(sourcePath);
                final String rootPath = sourcePath.toString();
                try (Stream<Path> stream = Files.walk(sourcePath)) {
                    result = stream.filter(item -> !rootPath.equals(item.toString())).allMatch(PathUtils::testFile);
                }
                ThreadUtils.sleep(1000);
                final long count1 = filesCount(sourcePath);
                LOG.trace("Check count:{} != {}, {}", count, count1, result);

                if (count != count1) {
                    result = false;
                }
            } else {
                result = isFileUnlocked(sourcePath);
            }
        } catch (Exception e) {
            LOG.trace("Failed check:{}", sourcePath, e);
        }
        return result;
    }

    /**
     * Polls testFile up to 50 times with a one-second pause between tries, so directory checks can
     * stretch the total past 50 seconds. It returns without saying whether the file became free,
     * and it stops early if the thread is interrupted.
     */
    public static void waitFileFree(Path filePath) {
        if (!pathExist(filePath)) {
            return;
        }
        LOG.debug("Wait file to be free:{}", filePath);
        for (int i = 0; i < 50; i++) {
            if (testFile(filePath)) {
                LOG.trace("Free:{}", filePath);
                break;
            }

            if (!ThreadUtils.sleep(1000)) {
                break;
            }
        }
    }

    /**
     * Per BasicFileAttributeView.setTimes, a null time leaves that timestamp unchanged.
     */
    public static void setFileDateTime(Path filePath, FileTime lastModifiedTime, FileTime lastAccessTime, FileTime createTime) {
        if (pathExist(filePath)) {
            try {
                BasicFileAttributeView attributes = Files.getFileAttributeView(filePath, BasicFileAttributeView.class);
                attributes.setTimes(lastModifiedTime, lastAccessTime, createTime);
            } catch (IOException e) {
                LOG.trace(e.getMessage(), e);
            }
        }
    }

    /**
     * Passes every path below the directory to consumer, deepest first, leaving out the directory
     * itself. An exception from consumer stops the walk and is only logged.
     */
    public static void checkFilesInDirectory(Path directoryPath, Consumer<Path> consumer) {
        if (pathExist(directoryPath) && directoryPath.toFile().isDirectory()) {
            try (Stream<Path> stream = Files.walk(directoryPath)) {
                stream.sorted(Comparator.reverseOrder()).filter(item -> !directoryPath.equals(item)).forEach(consumer);
            } catch (Exception e) {
                LOG.trace("Failed to check directory files:{}", directoryPath, e);
            }
        }
    }
}
