package com.solritec.dropnsign.agent.manager;

import com.solritec.dropnsign.agent.ca.CertificateAuthorityList;
import com.solritec.dropnsign.agent.io.HttpClient;
import com.solritec.dropnsign.agent.io.SocketAvailability;
import com.solritec.dropnsign.agent.keystores.KeyStoreFactory;
import com.solritec.dropnsign.agent.lotl.LOTLCertificateList;
import com.solritec.dropnsign.agent.server.DropNSignServer;
import com.solritec.dropnsign.agent.sign.EUTrustedList;
import com.solritec.dropnsign.agent.sign.ValidatedCertificate;
import com.solritec.dropnsign.agent.ui.JDialogAbout;

import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.SignatureTokenConnection;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.JSONException;

/**
 * Process-wide singleton that owns the local server, the tray menu, the certificate cache and the
 * trusted lists.
 */
public class DropNSignManager 
{
	protected final static String AGENT_VERSION = "0.8.8";
	
	/**
	 * Number of port pairs tried. Pair i is (50000 + i, 50001 + i), so all candidates lie in
	 * 50000..50100 and neighbouring pairs share a port.
	 */
	protected final static int MAX_INSTANCES = 100;
	
	protected Logger logger;
	
	protected DropNSignServer server;	
	
	protected MenuItem startItem = new MenuItem("Démarrer");
	
	protected MenuItem stopItem = new MenuItem("Arrêter");
	
	protected MenuItem aboutItem = new MenuItem("A propos de");
	
	protected MenuItem exitItem = new MenuItem("Quitter");
	
	/**
	 * Refresh period for CertificateListLog: 60000 ms is one minute.
	 */
	protected final static long MILLISECONDS_LOG_CERTIFICATES = 60000;
	
	/**
	 * Built during field initialisation, before the constructor body runs and before the logger
	 * exists.
	 */
	protected TrayIcon trayIcon = new TrayIcon(
			createImage("logo.png", "tray icon"));
	
	protected JDialogAbout dialog;
	
	/**
	 * Set only by getManager.
	 */
	protected static DropNSignManager manager;
		
	protected EUTrustedList euTrustedList;
	
	protected LOTLCertificateList lotlCertificateList;
	
	protected CertificateAuthorityList certificateAuthorityList;
	
	/**
	 * Constructor
	 * @throws java.lang.Exception  The exception if the logger or the look and feel cannot be initialized
	 */
	protected DropNSignManager() throws Exception
	{
		//	Creamos el log
		createLogger();
		
		//	Lo ponemos a Java el look & feel del SO
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		
		//	Creamos una instancia del servidor HTTP/HTTPS
		for (int i = 0; i < MAX_INSTANCES; i ++)
		{
			try
			{	
				// Example: i = 3 tries 50003 for HTTP and 50004 for HTTPS.
				int port = DropNSignServer.HTTP_PORT + i;
				
				int portSSL = port + 1;
				
				// Both ports of the pair must be free, otherwise the next pair is tried.
				if (!SocketAvailability.isListening(port) && !SocketAvailability.isListening(portSSL))
				{
					
					server = new DropNSignServer(port, portSSL);								
					
					server.start();
					
					logger.info("DropNSign Agent listening on ports " + port + " and " + portSSL);
					
					break;
				}				
			}
			catch (Exception e)
			{
				// A failed start on this pair is logged, its server dropped, and the loop moves on to
				// the next pair.
				logger.error("DropNSign Agent error : ", e);
				server = null;
			}
		}
		
		// The later steps and updateMenus dereference server, so the process exits here if no pair
		// worked.
		if (server == null)
		{
			logger.error("The DropNSign Agent can't start due the necessary ports are blocked.");
			// The dialog is modal, so the exit waits until the user dismisses it.
			JOptionPane.showMessageDialog(null, "L'agent DropNSign ne peut pas démarrer car les ports nécessaires sont bloqués.", "DropNSign Agent", JOptionPane.ERROR_MESSAGE);
			System.exit(-1);		
		}
							
		//	Creamos e inicializamos el diálogo About
		dialog = new JDialogAbout(this);
		
		//	Trataremos también el icon
		addSystemTrayIcon();
		
		//	Actualizamos el estado de los menus
		updateMenus();
		
		//	Refresh the certificate cache periodically now that the server is up
		logCertificates();
	}
	
	/**
	 * Starts the agent
	 */
	public static void main(String[] args) throws Exception
	{
		getManager();
	}
	
	private void logCertificates() 
	{	
		new Timer().schedule(new CertificateListLog(), 0, MILLISECONDS_LOG_CERTIFICATES);		
	}

	public static String getVersion()
	{
		return AGENT_VERSION;
	}
	
	/**
	 * Log file configuration
	 * @throws java.io.IOException  The IOException exception
	 */
	protected void createLogger() throws IOException 
	{
		// load our configuration file from the classpath 
		ConfigurationSource configurationSource = 
				new ConfigurationSource(DropNSignManager.class.getResourceAsStream("/resources/log4j2.xml"));
	  	
		// A null class loader lets Log4j pick its default.
		Configurator.initialize(null, configurationSource);

	  	//	Instantiates the logger
		logger = LogManager.getRootLogger();
	}
	
	/**
	 * Start the server
	 * @throws java.lang.Exception  The general exception
	 */
	protected void startServer() throws Exception
	{
		// Calling this while the server is already running only refreshes the menus.
		if (!server.isRunning())
		{
			server.start();
		}
		
		//	Actualizamos el estado de los menus
		updateMenus();
	}
	
	/**
	 *
	 * Stop the server
	 * @throws java.lang.Exception  The general exception
	 */
	protected void stopServer() throws Exception
	{
		// Calling this while the server is already stopped only refreshes the menus.
		if (server.isRunning())
		{
			server.stop();
		}
		
		//	Actualizamos el estado de los menus
		updateMenus();
	}
	
	/**
	 * Update the menu icons
	 */
	public void updateMenus()
	{
		//	Actualizamos
		if (server.isRunning())
		{
			// Exactly one of start and stop is enabled, matching the server state.
			startItem.setEnabled(false);
			stopItem.setEnabled(true);
		}
		else
		{
			startItem.setEnabled(true);
			stopItem.setEnabled(false);
		}
	}
	
	/**
	 * Fill the tray items
	 */
	protected void addSystemTrayIcon()
	{
		if (!SystemTray.isSupported())
		{
			System.out.println("SystemTray is not supported");
			// Without tray support no menu listeners are attached, so the agent cannot be stopped
			// from the UI.
			return;
		}
		
		// Listeners are added on every call, so this must run only once per item set, as it does
		// from the constructor.
		final PopupMenu popup = new PopupMenu();
		
		final SystemTray tray = SystemTray.getSystemTray();
		
		//	Control de la opera
		startItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					startServer();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
					JOptionPane.showMessageDialog(null, "L'agent DropNSign ne peut pas démarrer.", "DropNSign Agent", JOptionPane.ERROR_MESSAGE);
					updateMenus();
				}
			}
		});
		
		//	Control de la opera
		stopItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					stopServer();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
		});
		
		//	Control de la opción de salir
		exitItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				//	Control de la opera
				try
				{
					// A failed stop is only printed, and the exit still goes ahead.
					stopServer();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
				
				SystemTray tray = SystemTray.getSystemTray();
				
				tray.remove(trayIcon);
				
				System.exit(0);				
			}
		});
		
		//	Control de la opción de about
		aboutItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.setVisible(true);
			}
		});
		
		popup.add(startItem);
		
		popup.add(stopItem);
		
		popup.add(aboutItem);
		
		popup.addSeparator();
		
		popup.add(exitItem);
		
		trayIcon.setPopupMenu(popup);
		
		try
		{
			tray.add(trayIcon);
		}
		catch (AWTException e)
		{
			System.out.println("TrayIcon could not be added.");
		}
	}
	
	/** Returns an Image, or null if the path was invalid. */
	protected static Image createImage(String path, String description)
	{
		// A relative path resolves against this class's package.
		URL imageURL = DropNSignManager.class.getResource(path);
		if (imageURL == null)
		{
			System.err.println("Resource not found: " + path);
			return null;
		}
		else
		{
			return new ImageIcon(imageURL, description).getImage();
		}
	}
	
	
	/**
	 * Return the DSS server
	 * @return com.solritec.dropnsign.agent.server.DropNSignServer
	 */
	public DropNSignServer getServer()
	{
		return server;
	}

	/** Cache of validated certificates by DSS id */
	protected Map<String, ValidatedCertificate> certificateCache = new HashMap<String, ValidatedCertificate>();
	
	/**
	 * Single instance
	 * @return com.solritec.dropnsign.agent.manager.DropNSignManager
	 * @throws java.lang.Exception  The general exception
	 */
	public static synchronized DropNSignManager getManager() throws Exception 
	{
		// Lazy creation under the class lock. If the constructor throws, manager stays null and
		// the next call tries again.
		if (manager == null)
            manager = new DropNSignManager();
		
		return manager;
	}
		
	/**
	 * Return the Logger
	 * @return  The Logger
	 */
	public Logger getLogger()
	{
		return logger;
	}
	
	/**
	 * Get's the logger
	 * @return Logger
	 */
	public static Logger getDSLogger()
	{
		try
		{
			return getManager().getLogger();
		}
		catch (Exception e)
		{
			// Falls back to the root logger when the manager cannot be built, so callers always
			// get a logger.
			return LogManager.getRootLogger();
		}
	}
	
	/**
	 * 
	 * @return The home directory
	 */
	public static File getHomeDirectory()
	{
		// Only builds the path. The directory is not created here.
		return new File(System.getProperty("user.home"), ".dropnsign");
	}

	
	/**
	 * Lists the certificates of the system keystores together with the cached ones
	 * @return List of the private key entries
	 */
	public List<DSSPrivateKeyEntry> getCertificates() throws KeyStoreException,
															 NoSuchAlgorithmException,
														     CertificateException,
														     IOException
	{
		//	Obtenemos la lista de los KeyStore del SO
		List <SignatureTokenConnection> tokenConnectionList = KeyStoreFactory.getKeyStores();
		
        // Keyed by DSS id, so each certificate appears once. The result order follows this HashMap
        // and is unspecified.
        Map <String, DSSPrivateKeyEntry> certificates = new HashMap <String, DSSPrivateKeyEntry>();
        
        //	Start with the cached certificates
        for(ValidatedCertificate validatedCertificate: certificateCache.values())
        {
        	// Cached entries go in first, so they are still listed after their keystore stops
        	// reporting them.
        	certificates.put(validatedCertificate.getPrivateKey().getCertificate().getDSSIdAsString(), validatedCertificate.getPrivateKey());
        }
        
        //	Recorremos la lista para obtener las entradas
        for (SignatureTokenConnection tokenConnection : tokenConnectionList)
        {
    		try
    		{
    			List<DSSPrivateKeyEntry> keyList = tokenConnection.getKeys();
    	    				
    	        //	Recorremos las entradas de los certificados
    			for (DSSPrivateKeyEntry key : keyList)
    				if (key != null)
    	    	        if (key.getCertificate() != null)
    	    	        {
    	    	        	// The first entry seen for an id wins, so a cached key takes
    	    	        	// precedence over the same id from a keystore.
    	    	        	if (!certificates.containsKey(key.getCertificate().getDSSIdAsString()))
    	        				certificates.put(key.getCertificate().getDSSIdAsString(), key);
    	    	        	// New cache entries are created without the EU trusted list.
    	    	        	if (!certificateCache.containsKey(key.getCertificate().getDSSIdAsString()))
    	    	        		certificateCache.put(key.getCertificate().getDSSIdAsString(), new ValidatedCertificate(key, tokenConnection));
    	    	        }
    							    	            	    		    		    	       
    		}
    		catch (Exception e)
    		{
    			// A failing keystore is skipped so the others are still listed.
    			e.printStackTrace();
    		}            
        }		
        
        List<DSSPrivateKeyEntry> privateKeyList = new LinkedList<DSSPrivateKeyEntry>();
        privateKeyList.addAll(certificates.values());
            	
    	return privateKeyList;        
	}
	
	/**
	 * Lists the certificates of the system keystores validated against the EU trusted list
	 * @return List of the validated certificates
	 */
	public List<ValidatedCertificate> getValidatedCertificates(String euTrustedListServletURL) throws MalformedURLException, 
																									  JSONException, 
																									  IOException, 
																									  KeyStoreException, 
																									  CertificateException, 
																									  NoSuchAlgorithmException 
	{
		//	Obtenemos la lista de los KeyStore del SO
		List <SignatureTokenConnection> tokenConnectionList = KeyStoreFactory.getKeyStores();

		// The first URL ever passed decides the trusted list, and later URLs are ignored.
		EUTrustedList euTrustedList = getEUTrustedList(euTrustedListServletURL); 
		
		List<ValidatedCertificate> validatedCertificateList = new LinkedList<ValidatedCertificate>();
									
		
		//	Recorremos la lista para obtener las entradas
		for (SignatureTokenConnection tokenConnection : tokenConnectionList)
		{			
			// There is no per-keystore guard here, so one failing keystore aborts the whole call.
			// This overload never touches the cache.
			List<DSSPrivateKeyEntry> keyList = tokenConnection.getKeys();
	    				
	        //	Recorremos las entradas de los certificados
			for (DSSPrivateKeyEntry key : keyList)        
			{
				if (key != null)				
	    	        if (key.getCertificate() != null)        	
	    	        	validatedCertificateList.add(new ValidatedCertificate(key, tokenConnection, euTrustedList));
			}
		}		        
        	
    	return validatedCertificateList;        	
	}
	
	//	obtiene la lista de certificados válidos
    public List<ValidatedCertificate> getValidatedCertificates() throws MalformedURLException, JSONException, IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException 
	{
		//	Obtenemos la lista de los KeyStore del SO
		List <SignatureTokenConnection> tokenConnectionList = KeyStoreFactory.getKeyStores();
		
		List<ValidatedCertificate> validatedCertificateList = new LinkedList<ValidatedCertificate>();
		
		//	Recorremos la lista para obtener las entradas
		for(SignatureTokenConnection tokenConnection : tokenConnectionList)
		{			
			// A new ValidatedCertificate is built for every key. An id present in several
			// keystores appears several times in the result.
			List<DSSPrivateKeyEntry> keyList = tokenConnection.getKeys();
	    				
	        //	Recorremos las entradas de los certificados
			for (DSSPrivateKeyEntry key : keyList) 
			{
				if (key != null)				
	    	        if (key.getCertificate() != null)
	    	        {
	    	        	ValidatedCertificate validatedCertificate = new ValidatedCertificate(key, tokenConnection);
	    	        	validatedCertificateList.add(validatedCertificate);
	    	        	// Only the first instance seen for an id is cached, and later scans never
	    	        	// replace it.
	    	        	if (!certificateCache.containsKey(key.getCertificate().getDSSIdAsString()))
	    	        		certificateCache.put(key.getCertificate().getDSSIdAsString(), validatedCertificate);
	    	        }
			}
		}		        
        	
    	return validatedCertificateList;        	
	}
	
	/**
	 * Gets a certificate from his ID
	 * @param String idCertificate  The certificate ID
	 * @return Certificate: the certificate
	 */
	public DSSPrivateKeyEntry getCertificate(String idCertificate) throws  KeyStoreException,
																	 	   NoSuchAlgorithmException,
																	 	   CertificateException,
																	 	   IOException
	{
		//	Obtenemos lista de certificados
		List<DSSPrivateKeyEntry> keyList = getCertificates();
		
		//Por cada certificado obtenido...
		for (DSSPrivateKeyEntry key : keyList)
		{
			//	... extrae y compara su id
			
			if (key.getCertificate().getDSSIdAsString().equals(idCertificate))
			{								
				//	... si coincide devuelve el certificado
				return key;
			}					
		}
		
		//	... si no se devuelve null
		return null;
	}
	
	/**
	 * Always rescans the keystores and validates against the trusted list. Returns null when the
	 * id is not found.
	 */
	public ValidatedCertificate getValidatedCertificate(String idCertificate, String euTrustedListServletURL) throws MalformedURLException, 
																													KeyStoreException, 
																													CertificateException, 
																													JSONException, 
																													IOException, 
																													NoSuchAlgorithmException 
	{				
		//	Obtenemos lista de certificados
		List<ValidatedCertificate> validatedCertificateList = getValidatedCertificates(euTrustedListServletURL);
		
		//Por cada certificado obtenido...
		for (ValidatedCertificate validatedCertificate : validatedCertificateList)
		{
			//	... extrae y compara su id			
			if (validatedCertificate.getPrivateKey().getCertificate().getDSSIdAsString().equals(idCertificate))
				return validatedCertificate;					
		}		
		
		//	... si no se devuelve null
		return null;
	}
	
	/**
	 * A cache hit returns the cached entry, which may have been built without the trusted list. On
	 * a miss the rescan also fills the cache.
	 */
	public ValidatedCertificate getValidatedCertificate(String idCertificate) throws MalformedURLException, 
																					 KeyStoreException, 
																					 CertificateException, 
																					 JSONException, 
																					 IOException, 
																					 NoSuchAlgorithmException 
	{				
		if(certificateCache.containsKey(idCertificate))
		{
			return certificateCache.get(idCertificate);
		}
		else
		{
			//	Obtenemos lista de certificados
			List<ValidatedCertificate> validatedCertificateList = getValidatedCertificates();
			
			//Por cada certificado obtenido...
			for (ValidatedCertificate validatedCertificate : validatedCertificateList)
			{
				//	... extrae y compara su id			
				if (validatedCertificate.getPrivateKey().getCertificate().getDSSIdAsString().equals(idCertificate))
					return validatedCertificate;					
			}		
		}
		
		
		//	... si no se devuelve null
		return null;
	}
	
	/**
	 * Fetched once per manager lifetime. A failed fetch leaves the field null, so the next call
	 * retries.
	 */
	public EUTrustedList getEUTrustedList(String euTrustedListServletURL) throws MalformedURLException, JSONException, IOException
	{
		//	Single instance
		if (euTrustedList == null)
			euTrustedList = new EUTrustedList(new HttpClient(euTrustedListServletURL).call());
	
		return euTrustedList;
	}

	/**
	 * Returns this so setters can be chained.
	 */
	public DropNSignManager setLOTLCertificateList(LOTLCertificateList lotlCertificateList)
	{
		this.lotlCertificateList = lotlCertificateList;
		
		return this;
	}
	
	public LOTLCertificateList getLOTLCertificateList()
	{					
		return lotlCertificateList;
	}
	
	public DropNSignManager setCertificateAuthorityList(CertificateAuthorityList certificateAuthorityList)
	{
		this.certificateAuthorityList = certificateAuthorityList;
		
		return this;
	}
	
	public CertificateAuthorityList getCertificateAuthorityList()
	{						
		return certificateAuthorityList;
	}
}
