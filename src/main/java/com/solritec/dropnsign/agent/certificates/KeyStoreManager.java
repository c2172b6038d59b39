/*
 * Keeps a self-signed localhost key pair and certificate in a given directory and makes the
 * current operating system trust that certificate. The constructor reuses keystore.jks and
 * certificate.crt when both exist and the certificate's key usages match the expected pattern.
 * Otherwise it regenerates both files, then calls verifyExistance to compare the certificate with
 * the one in the Windows root store or the macOS keychain. On macOS the certificate is installed
 * by running a bundled shell script against a temporary DER file. The main method and the test
 * helpers simply construct an instance, because construction does all the work.
 */
package com.solritec.dropnsign.agent.certificates;

import com.solritec.dropnsign.agent.keystores.SupportedOperatingSystem;
import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.support.FirefoxWindowsSupport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.operator.OperatorCreationException;

public class KeyStoreManager {	

	/**
	 * Used in the subject of the generated certificate as O and OU.
	 */
	protected static final String ORGANIZATION="Example Org";
	protected static final String UNIT="DropNSign";
	/**
	 * Protects both the JKS file and its private key entry.
	 */
	protected static final String PASSWORD="password";
	
	protected static final String KEYSTORE_NAME="keystore.jks";

	protected static final String CERTIFICATE_NAME="certificate.crt";
	/**
	 * Alias looked up and written in the operating-system trust stores. It differs from the
	 * "localhost" alias used inside keystore.jks.
	 */
	protected static final String CERTIFICATE_ENTRY="dropnsign-localhost";
	
	protected File dir;
	protected File fileKeyStore;
	protected File fileCertificate;
	

	public KeyStoreManager (File dir) throws OperatorCreationException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, ZipException, InterruptedException{
		this.dir=dir;
		fileKeyStore=new File(dir,KeyStoreManager.KEYSTORE_NAME);
		fileCertificate=new File(dir,KeyStoreManager.CERTIFICATE_NAME);
		// existsKeyStore is tested first so that the certificate file is only read when it exists.
		// A missing file short-circuits straight to regeneration.
		if ( !existsKeyStore() || !checkKeyUsages((X509Certificate)getDropNSignCertificate()) ){
			createKeyStore();
		}
		// Runs on every construction, so even an unchanged certificate is compared with the system
		// store each time.
		verifyExistance();
	}

	public File getFileKeyStore() {
		return fileKeyStore;
	}
	
	public File getFileCertificate() {
		return fileCertificate;
	}

	/**
	 * Verify that the certificate is installed in the trust store of the current operating system
	 * (Windows or MacOS X), installing or replacing it when needed.
	 * On Windows, Firefox support is enabled too.
	 * @throws FileNotFoundException 
	 * @throws CertificateException 
	 * @throws IOException 
	 * @throws KeyStoreException 
	 * @throws NoSuchAlgorithmException 
	 * @throws ZipException 
	 * @throws InterruptedException 
	 */
	protected KeyStoreManager verifyExistance() throws FileNotFoundException, CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException, ZipException, InterruptedException {
		Certificate certificate = this.getDropNSignCertificate();

		// Any operating system other than Windows or macOS gets no trust-store work, and the key
		// store is still created.
		switch (SupportedOperatingSystem.getCurrentOperatingSystem()) {
			case windows : 
				verifyCaCertInWindowsStore(certificate);
				FirefoxWindowsSupport.enable();
				break;
			case mac :
				verifyCaCertInMacStore(certificate);
				break;
			default:
				break;
		}

		return this;
	}
	
	/**
	 * It verifies that the keystore exists.
	 * It returns 'true' if the keystore already exists, 'false' otherwise.
	 */
	protected boolean existsKeyStore(){		
		// Both files must exist. A keystore without its certificate file counts as absent, which
		// makes the constructor regenerate both.
		if ((new File(dir,KeyStoreManager.KEYSTORE_NAME)).exists() && (new File(dir,KeyStoreManager.CERTIFICATE_NAME)).exists() ) {
			return true;
		}
		return false;
	}
	
	/**	
	 * Create a new Java KeyStore containing a key pair and its self-signed X.509 certificate.
	 * The KeyStore is saved in a file called "keystore.jks" in the provided directory.
	 * The x.509 certificate is saved in a file called "certificate.crt" in the provided directory.
	 * It uses the following default options:
	 *  - certificate subject with common name, organization, unit and country
	 *  - certificate valid for 10 years
	 *  - default password "password"
	 *  - default alias "localhost"
	 *  
	 * @return
	 * Return this
	 * @throws NoSuchAlgorithmException 
	 * @throws CertificateException 
	 * @throws OperatorCreationException 
	 * @throws KeyStoreException 
	 * @throws IOException 
	 */
	protected KeyStoreManager createKeyStore() throws OperatorCreationException, CertificateException, IOException, NoSuchAlgorithmException, KeyStoreException{		
		if (!dir.exists()) {
			dir.mkdirs();
		}
		
		fileKeyStore=new File(dir,KeyStoreManager.KEYSTORE_NAME);

		PKIManager pki = new PKIManager();
		KeyPair pair = pki.createKeyPair();
	
		Calendar cal = Calendar.getInstance();
		Date notBefore = cal.getTime();
		// Ten calendar years after the creation moment, so a certificate made now expires ten
		// years later.
		cal.add(Calendar.YEAR, 10);
		Date notAfter = cal.getTime();

		// If the certificate built here lacks exactly the digital signature, key encipherment and
		// key agreement usages, checkKeyUsages rejects it and the next construction regenerates
		// it.
		X509Certificate cert = pki.generateSelfSignedCertificate(pair.getPrivate(), pair.getPublic(), notBefore, notAfter, "cn=localhost, O=" + ORGANIZATION + ", OU=" + UNIT + ", C=LU");
		
		KeyStore keyStore = KeyStore.getInstance("JKS");
		// A fresh JKS store must be loaded, here as empty, before entries can be set.
		keyStore.load(null,null);
		FileOutputStream output=new FileOutputStream(fileKeyStore);
		// The chain holds only the self-signed certificate.
		keyStore.setKeyEntry("localhost", pair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert});
		keyStore.store(output, PASSWORD.toCharArray());
		output.close();


		fileCertificate=new File(dir,KeyStoreManager.CERTIFICATE_NAME);
		FileOutputStream caOutput=new FileOutputStream(fileCertificate);
		// Writes the DER encoding, which is the form getDropNSignCertificate reads back through
		// CertificateFactory.
		caOutput.write(cert.getEncoded());
		caOutput.close();
		
		return this;
	}
	
	protected KeyStoreManager installCaCertInFirefoxForWindows() throws ZipException, IOException, InterruptedException {
		Path tempDirPath = Files.createTempDirectory("firefox-add-certs");
		try {
			File tempDirFile = tempDirPath.toFile();
			File zipFile = new File(tempDirFile, "firefox-add-certs.zip");
			// Unpacks the bundled archive into a fresh temporary directory and drops the
			// certificate into its cacert folder before running add-certs.cmd.
			FileUtils.copyURLToFile(getClass().getResource("/resources/firefox-add-certs.zip"), zipFile);
			(new ZipFile(zipFile)).extractAll(tempDirPath.toString());
			
			File unzippedFolder = new File(tempDirFile.getAbsolutePath()+File.separator+"firefox-add-certs");
			File caCertDestDir = new File(unzippedFolder, "cacert");
			FileUtils.copyFile(fileCertificate, new File(caCertDestDir, fileCertificate.getName()));

			ProcessBuilder pb = new ProcessBuilder(unzippedFolder + File.separator + "add-certs.cmd");
			pb.redirectErrorStream(true);
			Process p = pb.start();
			// Waits up to 180 seconds and turns a timeout into IOException. The process exit code
			// is not examined.
			if (!p.waitFor(180, TimeUnit.SECONDS)) {
				throw new IOException("Timeout occurred when trying to install CA certificate in Firefox");
			}
		} finally {
			// The temporary directory is removed whether the script succeeded, timed out or failed
			// to start.
			FileUtils.deleteDirectory(tempDirPath.toFile());
		}
		
		return this; 
	}

	private boolean installCaCertInMacUserKeychain(Certificate certificate) throws IOException, InterruptedException, CertificateEncodingException {
		boolean failed;
		// The certificate is written to its own temporary DER file, because the script takes a
		// file path as its argument.
		File fileCertificate = createX509CertificateFile(certificate);
		try {
			Path tempFilePath = null;
			try {
				tempFilePath = Files.createTempFile("mac_user_keychain_add-certs", ".sh");

				File tempFile = tempFilePath.toFile();
				FileUtils.copyURLToFile(getClass().getResource("/resources/mac_user_keychain_add-certs.sh"), tempFile);
				ProcessBuilder pb = new ProcessBuilder("/bin/bash", tempFile.getAbsolutePath(), fileCertificate.getAbsolutePath());
				Process p = pb.start();
				// Returns true on failure, that is a timeout or a nonzero exit code. The
				// short-circuit means exitValue is only read once the process has ended, because
				// reading it while the process still runs would throw.
				failed = !p.waitFor(180, TimeUnit.SECONDS) || p.exitValue() != 0; 
			} finally {
				if (tempFilePath != null) {
					// Deletes the script copy before the outer finally removes the certificate
					// file.
					Files.delete(tempFilePath);
				}
			}
		} finally {
			fileCertificate.delete();
		}
		
		return failed;
	}

	protected File createX509CertificateFile(Certificate certificate) throws IOException, CertificateEncodingException {
		File fileCertificate = File.createTempFile("ca-cert", ".crt");
		FileOutputStream caOutput = new FileOutputStream(fileCertificate);
		caOutput.write(certificate.getEncoded());
		caOutput.close();
		return fileCertificate;
	}

	protected KeyStore getWindowsKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// The SunMSCAPI "Windows-ROOT" type maps to the current user's trusted root certificate
		// store. Loading it with null reads the live store, not a file.
		KeyStore keyStore = KeyStore.getInstance("Windows-ROOT");
		keyStore.load(null);
		return keyStore;
	}

	protected KeyStore getMacKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		// The "KeychainStore" type reads the macOS keychain. The entry is only read here, because
		// installation goes through the script.
		KeyStore keyStore = KeyStore.getInstance("KeychainStore");
		keyStore.load(null, null);
		return keyStore;
	}

	protected Certificate getDropNSignCertificate() throws FileNotFoundException, IOException, CertificateException {
		Certificate myCert;
		try (FileInputStream fis = new FileInputStream(getFileCertificate());
				BufferedInputStream bis = new BufferedInputStream(fis)) {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			myCert = cf.generateCertificate(bis);
		}
		return myCert;
	}

	/**
	 * A missing entry is added, and an entry with wrong key usages or different bytes is deleted
	 * and re-added. An identical, valid entry is left untouched.
	 */
	protected KeyStoreManager verifyCaCertInWindowsStore(Certificate cert) throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = getWindowsKeyStore();
		Certificate installed = keyStore.getCertificate(CERTIFICATE_ENTRY);
		if (installed == null) {
			keyStore.setCertificateEntry(CERTIFICATE_ENTRY,cert);
		} else if ( !checkKeyUsages((X509Certificate)installed) || !Arrays.equals(installed.getEncoded(), cert.getEncoded())) {
			// Certificate have changed
			keyStore.deleteEntry(CERTIFICATE_ENTRY);
			keyStore.setCertificateEntry(CERTIFICATE_ENTRY, cert);
		}
		return this;
	}

	protected boolean checkKeyUsages(X509Certificate installedCert) {
		if (installedCert == null) return false;
		// Expected pattern over the first nine KeyUsage bits: only digitalSignature,
		// keyEncipherment and keyAgreement are set.
		boolean[] keyUsageOk = new boolean[KEY_USAGES_NUM];
		keyUsageOk[DIGITAL_SIGNATURE_KEY_USAGE] = true;
		keyUsageOk[KEY_ENCIPHERMENT_KEY_USAGE] = true;
		keyUsageOk[KEY_AGREEMENT_KEY_USAGE] = true;
		boolean[] keyUsage = installedCert.getKeyUsage();
		// getKeyUsage returns null when the certificate has no KeyUsage extension.
		if (keyUsage == null) {
			// no key usage extension
			return false;
		}
		for (int i = 0; i < keyUsageOk.length; i++) {
			// Every bit must match exactly, both ways. For example, a certificate with
			// digitalSignature and keyEncipherment but not keyAgreement fails at index 4, and one
			// that also sets keyCertSign fails at index 5.
			if (keyUsage[i] != keyUsageOk[i]) {
				// certificate not valid
				return false;
			}
		}
		return true;
	}

	protected KeyStoreManager verifyCaCertInMacStore(Certificate cert) throws FileNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException, InterruptedException {
		KeyStore keyStore = getMacKeyStore();
		Certificate installed = keyStore.getCertificate(CERTIFICATE_ENTRY);
		// A missing entry or one with wrong usages is installed directly. Only a valid entry whose
		// bytes differ is first deleted from the loaded KeyStore and then reinstalled.
		if (installed == null || !checkKeyUsages((X509Certificate)installed)) {
			setCaCertInMacStore(keyStore, cert);
		} else if (!Arrays.equals(installed.getEncoded(), cert.getEncoded())) {
			// Certificate have changed
			keyStore.deleteEntry(CERTIFICATE_ENTRY);
			setCaCertInMacStore(keyStore, cert);
		}
		return this;
	}

	/**
	 * The keyStore argument is not used, and the failure flag from the script is not passed on.
	 */
	protected void setCaCertInMacStore(KeyStore keyStore, Certificate cert)
			throws CertificateEncodingException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
			IOException, InterruptedException {
		// Install certificate inside user keychain
		installCaCertInMacUserKeychain(cert);
	}
	
	public static void main(String[] args) throws Exception{
		testKeyStoreInstallation();
	}

	public static void testKeyStoreInstallation() throws OperatorCreationException, CertificateException,
			NoSuchAlgorithmException, KeyStoreException, IOException, ZipException, InterruptedException {
		// Construction alone creates or reuses the key store in the application's home directory
		// and performs the trust-store checks.
		File homeDirectory = DropNSignManager.getHomeDirectory();
		new KeyStoreManager(homeDirectory);
		System.out.println("Certificate installed.");
	}
	
	public static void testKeyStoreCreation(String args[]) throws OperatorCreationException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, ZipException, InterruptedException{
		// Create a KeyStore in the given directory
		if (args.length<1){
			System.out.println("The first argument is the directory for the keystore.");
			return;
		}
		File dir= new File(args[0]);
		if (!dir.exists()){
			dir.mkdirs();
		}
		new KeyStoreManager(dir);
		System.out.println("Keystore created.");
	}

	/**
	 * Indices into the boolean array from X509Certificate.getKeyUsage, which follows the X.509
	 * KeyUsage bit order.
	 */
	private static final int DIGITAL_SIGNATURE_KEY_USAGE 	= 0;
	private static final int KEY_ENCIPHERMENT_KEY_USAGE		= 2;
	private static final int KEY_AGREEMENT_KEY_USAGE	 	= 4;

	/**
	 * Number of KeyUsage bits defined by X.509, from digitalSignature (0) to decipherOnly (8).
	 */
	private static final int KEY_USAGES_NUM					= 9;
}
