/*
 * Finds the tender JSON root among the task's files, checks the password and AES-decrypts the file
 * when the task is encrypted, and converts it into a TenderFileBeanCache. The helper methods then
 * attach the decrypted database archive and the PDF source files to that cache. Import into the
 * data store happens only if the task status is still RUNNING after those steps. run is the single
 * entry point, and each helper returns without effect when the cache is null. The files, isAES and
 * status constants come from FileConvertTask and are shared by every step.
 */
package com.gardevik.etender.domain;

import com.gardevik.etender.common.aes.AES;
import com.gardevik.etender.common.storage.StorageService;
import com.gardevik.etender.common.task.TaskService;
import com.gardevik.etender.common.util.ObjectId;
import com.gardevik.etender.common.util.ProjectFileUtil.TenderFileBeanCache;
import com.gardevik.etender.consultants_quoted.convertor.TenderJsonFileConvertor;
import com.gardevik.etender.consultants_quoted.service.i.ImportTenderService;
import com.google.common.base.Objects;
import com.google.common.hash.Hashing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * @Title: TenderFileConvertTask
 */
public class TenderFileConvertTask extends FileConvertTask {

	private static final long serialVersionUID = 1L;

	public String password;
	public User user;
    public ImportTenderService importTenderService;
	public StorageService storageService;
	public TaskService taskService;


    /**
     * Sets only the creation time, the delete flag and the services; files and isAES are read
     * later but not set here, and a null files array makes decryptJsonFile throw.
     */
    public static FileConvertTask createFileConvertTask(String password, User user, ImportTenderService importTenderService, StorageService storageService,TaskService taskService){
        TenderFileConvertTask bean = new TenderFileConvertTask();
        bean.createTime = System.currentTimeMillis();
        bean.isDelete = false;
        bean.password = password;
        bean.importTenderService = importTenderService;
        bean.user = user;
		bean.storageService = storageService;
		bean.taskService = taskService;
        return bean;
    }

	/**
	 * 解密json文件
	 */
	private TenderFileBeanCache decryptJsonFile() throws Exception {
		TenderFileBeanCache cache = null;
		File rootFile = null;
		// The first file named TenderDocument.json or TenderDocument.TBQE becomes the root; if no
		// file matches, a RuntimeException with no message is thrown.
		if (this.files != null && this.files.length > 0) {
			for (File file : this.files) {
				if (Objects.equal(file.getName(), "TenderDocument.json") || Objects.equal(file.getName(), "TenderDocument.TBQE")) {
					rootFile = file;
					break;
				}
			}
		}
		boolean isCheckedPass = false;
		if(rootFile == null){
			throw new RuntimeException();
		}
		if (this.isAES) {
			AES aes = new AES();
			FileInputStream input = new FileInputStream(rootFile);
			// Encrypted layout: one length byte N, then N bytes of stored password digest, then
			// the AES payload, which is decrypted from the same stream position.
			int count= 0 ,loop = 0;
			try {
				byte[]byteStart = new byte[1];
				count = input.read(byteStart);
				if (count != -1) {
					loop = byteStart[0];
					byte[] bytePass = new byte[loop];
					count = input.read(bytePass);
					// The expected digest is the MD5 of the AES-encrypted password, so it is 16
					// bytes long. A stored digest of any other length fails the check without
					// comparing.
					byte[] usermd5Pass = Hashing.md5().hashBytes(aes.encrypt(this.password.getBytes())).asBytes();
					if(bytePass.length == usermd5Pass.length){
						isCheckedPass = true;
						for(int i=0;i<bytePass.length;i++){
							if(bytePass[i] != usermd5Pass[i]){
								isCheckedPass = false;
								break;
							}
						}
						if(isCheckedPass){
							// Decrypts into a sibling file, for example TenderDocument.TBQE
							// becomes TenderDocument.TBQE.aes, and that file replaces the root for
							// conversion.
							rootFile = new File(rootFile.getAbsolutePath()+".aes");
							aes.decrypt(input, rootFile);
						}
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}finally{
				if(input != null){
					input.close();
				}
			}

		} else {
			// Unencrypted files skip the password check entirely.
			isCheckedPass = true;
		}
		if (isCheckedPass) {
			cache = TenderJsonFileConvertor.doConvert(this.user, rootFile, importTenderService, this, taskService);
			//加载数据库文件
			this.decryptDBFile(cache);
			this.decryptPdfFile(cache);
			decryptOthersPdfFile(cache);
			// Conversion and file loading can change the task status through taskService, so the
			// import runs only if no earlier step moved the task out of RUNNING.
			if(taskService.getTaskStatus(this)==RUNNING) {
				importTenderService.importTBQData(cache);
    		}
		} else {
			// Reached on a digest mismatch, a wrong digest length or an empty root file. The cache
			// stays null, so nothing is imported.
			taskService.setTaskStatus(this, PASSWORD_WRONG);
		}
		return cache;
	}

	/**
	 * 解密数据库文件
	 */
	private void decryptDBFile (TenderFileBeanCache cache) throws Exception {
		if(cache!=null) {
			File rootFile = null;
			if (this.files != null && this.files.length > 0) {
				for (File file : this.files) {
					if (Objects.equal(file.getName(), "TenderDocument.TBQX")) {
						rootFile = file;
						break;
					}
				}
			}
			// The database file is handled only for encrypted tasks, so an unencrypted run leaves
			// dbFilePath unset.
			if (rootFile != null && this.isAES) {
				AES aes = new AES();
				FileInputStream input = new FileInputStream(rootFile);
				int count = 0, loop = 0;
				try {
					byte[] byteStart = new byte[1];
					count = input.read(byteStart);
					if (count != -1) {
						loop = byteStart[0];
						byte[] bytePass = new byte[loop];
						// The stored digest is read only to skip past it; it is not compared here.
						count = input.read(bytePass);
						// A fresh ObjectId becomes both the decrypted file's name in the same
						// directory and cache.dbFilePath, so later steps can find the database by
						// that id.
						cache.dbFilePath = ObjectId.id();
						rootFile = new File(rootFile.getParent() + File.separator + cache.dbFilePath);
						aes.decrypt(input, rootFile);
						storageService.unZipIndexFile(rootFile, "bqc-db-cache-dir", null);
					}
				} finally {
					if (input != null) {
						input.close();
					}
				}
			}
		}
	}

	/**
	 * 设置pdf源文件
	 */
	private void decryptPdfFile (TenderFileBeanCache cache) throws Exception {
		if(cache!=null) {
			File rootFile = null;
			if (this.files != null && this.files.length > 0) {
				for (File file : this.files) {
					if (Objects.equal(file.getName(), "TenderReport.pdf")) {
						rootFile = file;
						break;
					}
				}
			}
			// The PDF is not decrypted; the file is attached as is, and when it is absent
			// pdfSourceFile is left unchanged.
			if (rootFile != null) {
				cache.pdfSourceFile = rootFile;
			}
		}
	}

	/**
	 * 设置其他的pdf源文件
	 */
	private void decryptOthersPdfFile (TenderFileBeanCache cache) throws Exception {
		if(cache!=null) {
			File rootFile = null;
			if (this.files != null && this.files.length > 0) {
				for (File file : this.files) {
					if (Objects.equal(file.getName(), "TenderReportOthersPage.pdf")) {
						rootFile = file;
						break;
					}
				}
			}
			// Works like decryptPdfFile for the extra-pages PDF: the file is attached undecrypted,
			// or othersPdfSourceFile is left unchanged when the file is absent.
			if (rootFile != null) {
				cache.othersPdfSourceFile = rootFile;
			}
		}
	}

	/**
	 * Any failure is printed and rethrown wrapped in a RuntimeException. A garbage collection is
	 * requested only when a cache was produced.
	 */
	@Override
	public void run() {
		TenderFileBeanCache cache = null;
		try{
			cache = this.decryptJsonFile();
		}catch(Exception e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}finally {
			if(cache != null){
				System.gc();
			}
		}
	}

}
