/*
 * Stores, finds and archives files under a list of configured base directories, with a separate
 * index list that falls back to the main one. Paths are built as base/folder/file, and each passes
 * checkInside so it cannot leave its base; most lookups also create the folder. Writes go to the
 * first base whose free space meets the threshold from StorageProperties. Zip and unzip use zip4j,
 * report failure by printing the error and returning null or false, and check that no extracted
 * entry escapes its target folder.
 */
package com.gardevik.etender.common.storage;

import com.gardevik.etender.config.ServerConfiguration;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FileSystemStorageService implements StorageService {

    /**
     * Shared settings: getFileDirs and getIndexFileDirs supply the base lists, and getThreshold
     * gives the minimum free bytes a base needs to take writes.
     */
    private final StorageProperties properties;

    public FileSystemStorageService(StorageProperties properties) {
        this.properties = properties;
        // With no bound directories, the server's etender directory becomes the only base; if that
        // lookup throws, the error is printed and the list stays null.
        if(this.properties.getFileDirs()==null){
            try {
                this.properties.setFileDirs(Lists.newArrayList(ServerConfiguration.getInstance().getEtenderDir()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Resource loadClassPathResource(String filePath) {
        return new ClassPathResource(filePath);
    }

    /**
     * Both paths are made absolute and normalized before comparing. Example: base /data and
     * filename /data/a/../../etc/x become /data and /etc/x, so StorageException is thrown.
     * Path.startsWith compares whole name elements, so /database is not inside /data.
     */
    private static void checkInside(String base, String filename) {
        Path root = new File(base + File.separator).getAbsoluteFile().toPath().normalize();
        Path target = new File(filename).getAbsoluteFile().toPath().normalize();
        if (!target.startsWith(root)) {
            throw new StorageException("Invalid path " + filename);
        }
    }

    /**
     * Returns true at the first base, in list order, that holds folder/file. The folder is created
     * in every base visited, even when no match is found.
     */
    @Override
    public boolean existFile(String fileName, String folderName) {
        List<String> dirs = properties.getFileDirs();
        for (String path : dirs) {
            String folderPath = path + File.separator + folderName;
            checkInside(path, folderPath);
            checkInside(path, folderPath + File.separator + fileName);
            File folderNameFile = new File(folderPath);
            if (!folderNameFile.exists()) {
                folderNameFile.mkdirs();
            }
            String filename = folderPath + File.separator + fileName;
            if(new File(filename).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Resource loadFile(String fileName, String folderName) {
        return loadFile(properties.getFileDirs(), fileName, folderName);
    }

    @Override
    public Resource loadIndexFile(String fileName, String folderName) {
        return loadFile(properties.getIndexFileDirs(), fileName, folderName);
    }

    /**
     * The first base in list order that contains folder/file wins, even if later bases hold the
     * same file; null means no base has it.
     */
    private Resource loadFile(List<String> dirs, String fileName, String folderName) {
        Resource resource = null;
        for (String path : dirs) {
            String folderPath = path + File.separator + folderName;
            checkInside(path, folderPath);
            checkInside(path, folderPath + File.separator + fileName);
            File folderNameFile = new File(folderPath);
            if (!folderNameFile.exists()) {
                folderNameFile.mkdirs();
            }
            String filename = folderPath + File.separator + fileName;
            File file = new File(filename);
            if (file.exists()) {
                resource = null;
                try {
                    resource = new UrlResource(file.toURI());
                } catch (MalformedURLException e) {
                    throw new StorageException("Failed to load file " + filename, e);
                }
                return resource;
            }
        }
        return null;
    }

    /**
     * folderName is used directly as the folder, not as a name under a base, so the check only
     * keeps fileName inside it. The folder is created if missing, and null is returned when the
     * file does not exist.
     */
    @Override
    public Resource loadFileByRealPath(String fileName, String folderName) {
        String folderPath = folderName;
        checkInside(folderPath, folderPath + File.separator + fileName);
        File folderNameFile = new File(folderPath);
        if (!folderNameFile.exists()) {
            folderNameFile.mkdirs();
        }
        String filename = folderPath + File.separator + fileName;
        File file = new File(filename);
        if (file.exists()) {
            Resource resource = null;
            try {
                resource = new UrlResource(file.toURI());
            } catch (MalformedURLException e) {
                throw new StorageException("Failed to load file " + filename, e);
            }
            return resource;
        }
        return null;
    }

    @Override
    public File createFilePath(String fileName, String folderName) {
        return createFilePath(properties.getFileDirs(), fileName, folderName);
    }

    @Override
    public File createIndexFilePath(String fileName, String folderName) {
        return createFilePath(properties.getIndexFileDirs(), fileName, folderName);
    }

    /**
     * Only the first base is examined, since both branches return on the first pass. The result is
     * a File for a still-absent file, and null when the file exists or the list is empty; the
     * folder is created but the file is not.
     */
    public File createFilePath(List<String> dirs, String fileName, String folderName) {
        for (String path : dirs) {
            String folderPath = path + File.separator + folderName;
            checkInside(path, folderPath);
            checkInside(path, folderPath + File.separator + fileName);
            File folderNameFile = new File(folderPath);
            if (!folderNameFile.exists()) {
                folderNameFile.mkdirs();
            }
            String filename = folderPath + File.separator + fileName;
            File file = new File(filename);
            if (file.exists()) {
                return null;
            }else{
                return file;
            }
        }
        return null;
    }

    @Override
    public File createFile(String fileName, String folderName) {
        return createFile(properties.getFileDirs(), fileName, folderName);
    }


    @Override
    public File createIndexFile(String fileName, String folderName) {
        return createFile(properties.getIndexFileDirs(), fileName, folderName);
    }


    /**
     * Like createFilePath, but returns the File whether or not it exists, so callers may overwrite
     * it. Again only the first base is used.
     */
    public File createFile(List<String> dirs, String fileName, String folderName) {
        for (String path : dirs) {
            String folderPath = path + File.separator + folderName;
            checkInside(path, folderPath);
            checkInside(path, folderPath + File.separator + fileName);
            File folderNameFile = new File(folderPath);
            if (!folderNameFile.exists()) {
                folderNameFile.mkdirs();
            }
            String filename = folderPath + File.separator + fileName;
            return new File(filename);
        }
        return null;
    }

    /**
     * The base comes from getAvialableDisk, so StorageDiskFullException propagates when every base
     * is below the threshold.
     */
    @Override
    public void storeFile(InputStream in, String fileName, String folderName) {
        String path = getAvialableDisk();
        String folderPath = path + File.separator + folderName;
        checkInside(path, folderPath);
        checkInside(path, folderPath + File.separator + fileName);
        File folderNameFile = new File(folderPath);
        if (!folderNameFile.exists()) {
            folderNameFile.mkdirs();
        }
        String filename = folderPath + File.separator + fileName;
        try {
            // Files.copy without REPLACE_EXISTING fails when the target exists; that IOException
            // becomes StorageException. The input stream is left open for the caller.
            Files.copy(in, new File(filename).toPath());
        } catch (IOException e) {
            throw new StorageException("Failed to store file " + filename, e);
        }
    }

    /**
     * Adds the source to the archive with deflate compression and AES-256 encryption under
     * password; any failure, such as a missing source, is printed and yields null.
     */
    @Override
    public File zipFile(String sourceFilePath, String targetFilePath, String password) {
        File returnFile = null;
        try {
            ZipFile zipFile = new ZipFile(targetFilePath);
            ArrayList<File> filesToAdd = Lists.newArrayList();
            filesToAdd.add(new File(sourceFilePath));
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
            zipFile.addFiles(filesToAdd, parameters);
            returnFile = zipFile.getFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnFile;
    }

    /**
     * Unencrypted form: all listed files go in with one addFiles call, and null is returned on
     * failure.
     */
    @Override
    public File zipFile(List<File> sourceFiles, File targetFile) {
        File returnFile = null;
        try {
            ZipFile zipFile = new ZipFile(targetFile);
            ArrayList<File> filesToAdd = Lists.newArrayList();
            sourceFiles.forEach(file -> filesToAdd.add(file));
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipFile.addFiles(filesToAdd, parameters);
            returnFile = zipFile.getFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnFile;
    }

    @Override
    public File zipOneFile(File file,File targetFile) {
        File returnFile = null;
        try {
            ZipFile zipFile = new ZipFile(targetFile);
            ArrayList<File> filesToAdd = Lists.newArrayList();
            filesToAdd.add(file);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            zipFile.addFiles(filesToAdd, parameters);
            returnFile = zipFile.getFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnFile;
    }

    @Override
    public boolean unZipFile(File sourceFile, String fileName, String password) {
        return unZipFile(getAvialableDisk(), sourceFile, fileName, password);
    }

    @Override
    public boolean unZipIndexFile(File sourceFile, String fileName, String password) {
        return unZipFile(getAvialableIndexDisk(), sourceFile, fileName, password);
    }

    /**
     * Extracts into base/fileName/archiveName, a folder named after the archive including its
     * extension. Example: base D:\store, fileName abc and archive x.zip give folder
     * D:\store\abc\x.zip. Any failure returns false, and entries already extracted stay on disk.
     */
    public boolean unZipFile(String path, File sourceFile, String fileName, String password) {
        try {
            String filename = path + File.separator + fileName + File.separator + sourceFile.getName();
            checkInside(path, filename);
            File storeFolder = new File(filename);
            if (!storeFolder.exists()) {
                storeFolder.mkdirs();
            }
            ZipFile zipFile = new ZipFile(sourceFile);
            // The password is applied only to encrypted archives, so a plain archive opens with
            // any password.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            List<?> fileHeaderList = zipFile.getFileHeaders();
            for (int i = 0; i < fileHeaderList.size(); i++) {
                FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                // An entry name such as ../../x fails this check, and the catch turns the
                // resulting StorageException into false.
                checkInside(storeFolder.getAbsolutePath(),
                        storeFolder.getAbsolutePath() + File.separator + fileHeader.getFileName());
                zipFile.extractFile(fileHeader, storeFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public String getAvialableDisk() {
        return getAvialableDisk(properties.getFileDirs());
    }

    @Override
    public String getAvialableIndexDisk() {
        return getAvialableDisk(properties.getIndexFileDirs());
    }

    /**
     * Returns the first directory whose free space is at least the threshold. Example: with the
     * default 1,048,576 bytes, a base with 500,000 free bytes is skipped for the next.
     * getFreeSpace gives 0 for a missing path, so such a base qualifies only at threshold 0. An
     * empty list or no qualifying base throws StorageDiskFullException.
     */
    public String getAvialableDisk(List<String> dirs) {
        for (String p : dirs) {
            File path = new File(p);
            long diskFreeInBytes = path.getFreeSpace();
            if (diskFreeInBytes >= properties.getThreshold()) {
                return p;
            }
        }
        throw new StorageDiskFullException("disk full");
    }

    /**
     * Returns {total, free} in bytes summed over the distinct filesystem roots of the main bases,
     * so two bases on one drive count once; index bases are left out.
     */
    @Override
    public long[] getStorageStatus() {
        long[] r = {0, 0};
        Set<String> roots = new HashSet<>();
        for (String p : properties.getFileDirs()) {
            String ps = new File(p).toPath().getRoot().toString();
            if (!roots.contains(ps))
                roots.add(ps);
        }
        for (String p : roots) {
            File path = new File(p);
            r[0] += path.getTotalSpace();
            r[1] += path.getFreeSpace();
        }
        return r;
    }

    @Override
    public long getThreshold() {
        return properties.getThreshold();
    }

    /**
     * File.list gives bare names, and null when path is not a readable directory.
     */
    @Override
    public String[] loadAll(String path) {
        File file = new File(path);
        return file.list();
    }

    @Override
    public File[] loadAllFiles(String path) {
        File file = new File(path);
        return file.listFiles();
    }

    /**
     * Names ending in .zip lose the extension and gain the prefix; others are kept as they are.
     * Example: prefix m_ turns 123.zip into m_123. Returns null, not an empty list, when the
     * directory is missing or empty.
     */
    @Override
    public List<String> getCacheIds(String path, String pre) {
        String[] files = loadAll(path);
        if (files != null && files.length > 0) {
            List<String> ids = new ArrayList<>();
            for (String file : files) {
                String fileName = StringUtils.getFilename(file);
                if (fileName.endsWith(".zip")) {
                    fileName = pre + StringUtils.stripFilenameExtension(fileName);
                }
                ids.add(fileName);
            }
            return ids;
        }
        return null;
    }

    public static void tmain(String[] args) throws IOException {
        String dest = "E:\\Code\\ocr-cloud-micro\\ocr-client\\delphi\\bin\\test.zip";
        String srcFile = "E:\\Code\\ocr-cloud-micro\\ocr-client\\delphi\\bin\\D1A06F6BA01ED48DD2CF8A703A54E0E6_v2_English_0.customxml";
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);// 压缩方式
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);// 压缩级别
        try {
            ZipFile zipFile = new ZipFile(dest);
            zipFile.addFile(new File(srcFile), parameters);
        } catch (ZipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public File createFileDir(String subFolderName, String folderName) {
        return createFileDir(properties.getFileDirs(), subFolderName, folderName);

    }

    @Override
    public File createIndexFileDir(String subFolderName, String folderName) {
        return createFileDir(properties.getIndexFileDirs(), subFolderName, folderName);

    }

    /**
     * Unlike the other helpers, this creates base/folder/subFolder in every base and returns the
     * File for the last one, or null for an empty list.
     */
    private File createFileDir(List<String> dirs, String subFolderName, String folderName) {
        File folderNameFile = null;
        for (String path : dirs) {
            String folderPath = path + File.separator + folderName + File.separator + subFolderName;
            checkInside(path, folderPath);
            folderNameFile = new File(folderPath);
            if (!folderNameFile.exists()) {
                folderNameFile.mkdirs();
            }
        }
        return folderNameFile;
    }
}
