package com.gardevik.etender.common.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Storage operations over two root lists. The plain variants use fileDirs and the Index variants
 * use indexFileDirs, which defaults to fileDirs. Folder and file names are resolved relative to a
 * root and must stay inside it, otherwise StorageException is thrown. In FileSystemStorageService,
 * lookups return null when nothing is found, zips return null on failure, unzips return false, and
 * storeFile throws StorageException on write failure or StorageDiskFullException when no root has
 * enough space. getStorageStatus returns {total, free} bytes summed per distinct filesystem root.
 */
public interface StorageService {
    /**
     * 加载ClassPathResource
     *
     * @param filePath
     * @return
     */
    Resource loadClassPathResource(final String filePath);

    /**
     * 检验文件是否存在
     *
     * @param fileName
     * @param folderName
     * @return
     */
    boolean existFile(String fileName, String folderName);

    /**
     * 创建文件路径
     *
     * @param fileName
     * @param folderName
     * @return
     */
    File createFilePath(String fileName, String folderName);

    /**
     * 创建文件路径
     *
     * @param fileName
     * @param folderName
     * @return
     */
    File createIndexFilePath(String fileName, String folderName);

    /**
     * 创建文件
     *
     * @param fileName
     * @param folderName
     * @return
     */
    File createFile(String fileName, String folderName);

    /**
     * 创建文件
     *
     * @param fileName
     * @param folderName
     * @return
     */
    File createIndexFile(String fileName, String folderName);

    /**
     * 创建文件夹
     *
     * @param subFolderName 子目录
     * @param folderName    父目录
     * @return
     */
    File createFileDir(String subFolderName, String folderName);

    /**
     * 创建索引文件夹
     *
     * @param subFolderName 子目录
     * @param folderName    父目录
     * @return
     */
    File createIndexFileDir(String subFolderName, String folderName);

    /**
     * 加载文件
     *
     * @param fileName
     * @param folderName
     * @return
     */
    Resource loadFile(String fileName, String folderName);

    /**
     * 加载索引文件
     *
     * @param fileName
     * @param folderName
     * @return
     */
    Resource loadIndexFile(String fileName, String folderName);

    /**
     * 直接加载路径下的文件
     *
     * @param fileName
     * @param folderName
     * @return
     */
    Resource loadFileByRealPath(String fileName, String folderName);

    /**
     * 保存文件流
     *
     * @param in         文件流
     * @param fileName
     * @param folderName
     */
    void storeFile(InputStream in, String fileName, String folderName);

    /**
     * 获取一个文件目录下的所有文件列表
     *
     * @param path 文件目录
     * @return 所有文件列表
     */
    String[] loadAll(String path);

    /**
     * 获取一个文件目录下所有的文件
     *
     * @param path 文件目录
     * @return 所有文件 列表
     */
    File[] loadAllFiles(String path);

    /**
     * 获取可用的存储目录
     *
     * @return
     */
    String getAvialableDisk();

    /**
     * 获取可用的索引文件存储目录
     *
     * @return
     */
    String getAvialableIndexDisk();

    /**
     * @return long[total,free]
     */
    long[] getStorageStatus();

    /**
     * 文件加密压缩
     *
     * @param sourceFilePath
     * @param targetFilePath
     * @param password
     * @return
     */
    File zipFile(String sourceFilePath, String targetFilePath, String password);

    /**
     * 文件压缩
     *
     * @param sourceFiles
     * @param targetFile
     * @return
     */
    File zipFile(List<File> sourceFiles, File targetFile);

    /**
     * 单个文件压缩
     *
     * @param file       源文件
     * @param targetFile 压缩文件
     * @return
     */
    File zipOneFile(File file, File targetFile);

    /**
     * 解压文件
     * @param sourceFile
     * @param fileName
     * @param password
     * @return
     */
    boolean unZipFile(File sourceFile, String fileName, String password);

    /**
     * 解压索引文件
     * @param sourceFile
     * @param fileName
     * @param password
     * @return
     */
    boolean unZipIndexFile(File sourceFile, String fileName, String password);

    /**
     * 获取磁盘剩余空间阈值 默认1M
     *
     * @return
     */
    long getThreshold();

    /**
     * 获取缓存的id
     *
     * @param path    文件目录
     * @param modelPre 文件前缀
     * @return 文件ID列表
     */
    List<String> getCacheIds(String path, String modelPre);

}
