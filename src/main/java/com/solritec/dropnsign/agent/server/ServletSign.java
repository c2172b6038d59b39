package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.download.FileDownloader;
import com.solritec.dropnsign.agent.download.FileList;
import com.solritec.dropnsign.agent.download.TempFile;
import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.sign.FileSignerPades;
import com.solritec.dropnsign.agent.sign.ValidatedCertificate;

import eu.europa.esig.dss.spi.DSSUtils;

import java.util.Base64;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the documents of a file list (form fields "idProcess", "idCertificate",
 * "euTrustedListServletURL" and "fileList"), signs each one in PAdES and answers them in Base64,
 * reporting the progress to the signing process.
 */
public class ServletSign extends ServletJSON {

	private static final long serialVersionUID = 1L;

	/**
	 * Follows the download of one file.
	 */
	public static interface ProgressionObserver {

		void onStart();

		/**
		 * @param progress  The part of the file downloaded, from 0 to 1
		 */
		void onProgress(float progress);

		void onEnd();
	}

	/**
	 * A signing process opened by /startProcess: its progress runs from 0 to 1 over all its files.
	 */
	public static class SigningProcess implements ProgressionObserver {

		protected int fileCount;

		protected int filesDone;

		protected float fileProgress;

		/**
		 * Starts the count again for the given number of files.
		 */
		public SigningProcess setFileCount(int fileCount) {
			this.fileCount = fileCount;
			filesDone = 0;
			fileProgress = 0;
			return this;
		}

		@Override
		public void onStart() {
			fileProgress = 0;
		}

		@Override
		public void onProgress(float progress) {
			fileProgress = progress;
		}

		@Override
		public void onEnd() {
			filesDone++;
			fileProgress = 0;
		}

		public float getProgress() {
			return fileCount == 0 ? 0 : Math.min(1, (filesDone + fileProgress) / fileCount);
		}
	}

	/** The open processes by id */
	protected static Map<String, SigningProcess> processes = new ConcurrentHashMap<String, SigningProcess>();

	/**
	 * @return The id of a new signing process
	 */
	public static String startProcess() {
		String idProcess = UUID.randomUUID().toString();
		processes.put(idProcess, new SigningProcess());
		return idProcess;
	}

	/**
	 * @throws ServletException when no process has that id
	 */
	public static SigningProcess getProcess(String idProcess) throws ServletException {
		SigningProcess process = idProcess != null ? processes.get(idProcess) : null;
		if (process == null) {
			throw new ServletException("Unknown process: " + idProcess);
		}
		return process;
	}

	@Override
	protected String getJSON(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		SigningProcess process = getProcess(request.getParameter("idProcess"));
		try {
			FileList fileList = new FileList(request.getParameter("fileList"));
			ValidatedCertificate validatedCertificate = DropNSignManager.getManager().getValidatedCertificate(
					request.getParameter("idCertificate"), request.getParameter("euTrustedListServletURL"));
			process.setFileCount(fileList.getItems().size());
			List<TempFile> tempFiles = new LinkedList<TempFile>();
			for (FileList.Item item : fileList.getItems()) {
				tempFiles.add(new TempFile(new FileDownloader(item.getURL(), process).download(), item.getName(),
						item.getIdGedDocument(), item.getUserName(), item.getSignaturePosition()));
			}
			JSONArray signedFiles = new JSONArray();
			for (TempFile tempFile : tempFiles) {
				byte[] document = DSSUtils.toByteArray(new FileSignerPades(tempFile.getFile(), validatedCertificate, tempFile.getSignaturePosition()).sign());
				tempFile.getFile().delete();
				signedFiles.put(new JSONObject().put("name", tempFile.getName()).put("idGedDocument", tempFile.getIdGedDocument())
						.put("userName", tempFile.getUserName()).put("document", Base64.getEncoder().encodeToString(document)));
			}
			return signedFiles.toString();
		} catch (Exception e) {
			DropNSignManager.getDSLogger().error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

}
