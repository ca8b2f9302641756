/*
 * Runs as a startup singleton that loads the DICOM device configuration, prepares database
 * creators, builds one DcmSrv per configured connection and starts the background workers
 * (forwarding, space keeping, DB flushing, HL7 importers, DB guard, worklist matching). The static
 * mapAllDcmSrv, keyed by connection name, is shared by every control method; the start and stop
 * calls for device, connection, called AET, calling AET and service all look servers up there.
 * Running state is held by RunningMode under keys built from the device name, so a stopped parent
 * is restarted with its other children marked stopped first. reloadConfiguration stops the
 * workers, reloads configuration and code maps, then compares old and new servers before
 * restarting everything.
 */
package com.melvitro.archive.dicom.server;

import com.lanbelor.adapter.config.SpiritHl7Forward;
import com.lanbelor.adapter.util.Hl7AdapterHandler;
import com.lanbelor.archive.hl7.v2.AdapterHL7ServerReloader;
import com.lanbelor.archive.hl7.v2.AdapterHL7ServerService;
import com.lanbelor.archive.hl7.v2.ArchiveHL7ServerReloader;
import com.lanbelor.archive.hl7.v2.ArchiveHL7ServerService;
import com.lanbelor.cfg.reload.CfgReloadManager;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.configuration.xca.HierarchicalUrlProvider;
import com.lanbelor.service.ServiceXmlCreator;
import com.lanbelor.service.control.dicom.DicomDeviceServiceNode;
import com.lanbelor.service.control.dicom.DicomNetworkAEServiceNode;
import com.lanbelor.service.control.dicom.DicomNetworkConnectionServiceNode;
import com.lanbelor.service.control.dicom.DicomTransferCapabilitiesServiceNode;
import com.lanbelor.system.SpiritSysManag;
import com.lanbelor.valueset.model.interfaces.SchemeSetSystem;
import com.lanbelor.xds.codes.mapping.ArchiveCodeMapper;
import com.lanbelor.xds.codes.mapping.CodeMap;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;
import com.lanbelor.xds.codes.mapping.HL7CodeMapper;
import com.lanbelor.xds.codes.mapping.LogCodeMapper;
import com.melvitro.adapter.Hl7FsImporter;
import com.melvitro.archive.config.aesettings.DcmSrvNetworkAeCfg;
import com.melvitro.archive.config.creator.DcmSrvCfgLoader;
import com.melvitro.archive.config.device.DcmDeviceCfg;
import com.melvitro.archive.config.runningmode.DcmSrvRunningMode;
import com.melvitro.archive.config.runningmode.RunningMode;
import com.melvitro.archive.config.srv.DcmSrvCfg;
import com.melvitro.archive.dicom.dcmsrv.DcmSrv;
import com.melvitro.archive.dicom.dcmsrv.DcmSrvSocketFacMap;
import com.melvitro.archive.dicom.service.storescp.holders.DBFlusher;
import com.melvitro.archive.dicom.service.wrkliststorematch.WrkListMatchDaemon;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.spacekeeper.SpaceKeeper;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.dbguard.DbGuard;
import com.melvitro.dto.base.DtoGroupUtil;
import com.melvitro.dto.creator.DtoCreatorFacArchive;
import com.melvitro.dto.creator.DtoCreatorFacLOG;
import com.melvitro.dto.creator.DtoCreatorFacPIX;
import com.melvitro.adapter.xds.XdsRepAdapterServlet;
import com.melvitro.forward.main.ForwardManag;
import com.melvitro.helper.AdapterHelperListener;
import com.melvitro.hl7.server.XdsHL7ServerReloader;
import com.melvitro.hl7.util.PixHL7ServerReloader;
import com.melvitro.hl7.util.PixUpdateHL7ServerReloader;
import com.melvitro.hl7.util.forwardQ.Hl7FQUtil;
import com.melvitro.log.base.Action;
import com.melvitro.notification.archive.store.StoreInfoNotifier;
import com.melvitro.notification.archive.sys.monitor.SysMonitor;
import com.melvitro.notification.archive.systemreport.SysReportCfgReLoader;
import com.melvitro.util.DtoDbAdds;

import config.AeDataMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Element;

@Startup
@Singleton
public class TMEDDicomService implements AdapterHelperListener {
	/**
	 * Holds each DcmSrv under its connection name, whether it was started or not, so later start
	 * calls can find it; cleared only by startDcmService.
	 */
	private static HashMap mapAllDcmSrv = new HashMap();
	/**
	 * Set by startService and read by getInstance, which casts it back to TMEDDicomService.
	 */
	private static Object instance = null;	
	
	/**
	 * One guard per service object; startDbGuard reconfigures it on every start, including after a
	 * reload.
	 */
	private DbGuard dbguard = new DbGuard();
	
	/**
	 * Both scheme sets stay null until startService reaches its last steps; the static accessors
	 * below throw while they are null.
	 */
	private static SchemeSetSystem ssGeneral = null;
	private static SchemeSetSystem ssXDS = null;
	
	@PostConstruct
	public void startService() throws Exception {
		// Registered before anything can fail, so a getInstance call made during startup gets this
		// object instead of starting another one.
		setInstance(this);
		Exception ee = null;
		try {			
			// Configuration must load before anything else reads DcmDeviceCfg; on failure the
			// error goes to its own startup-error log and is rethrown, so no subsystem starts.
			DcmSrvCfgLoader.loadDcmServiceCfg();
		} catch (Exception e) {
			
			e.printStackTrace();
			
			ArchiveLogMessage log = new ArchiveLogMessage(Action.ARCHIVE_STARTUP, "startup-error "+ DcmDeviceCfg.getInstance().getDeviceName());
			log.addError("Error DcmSrvCfgLoader loadDcmServiceCfg : ", e);			
			log.log();
			throw e;
		}
		
		ArchiveLogMessage log = new ArchiveLogMessage(Action.ARCHIVE_STARTUP, "startup"+ DcmDeviceCfg.getInstance().getDeviceName());
		// Dto creators are registered before any subsystem that might write to the database is
		// started.
		checkDbInit(log);				
		log.addInfo("LocalSystem is initialzied set HierarchicalUrlResolver to HierarchicalUrlProvider .........");
		HierarchicalUrlProvider.getInstance().setUrlResolver(SpiritSysManag.getInstance().getSystemXdsHelper());
		
		log.addInfo(ConfigProps.getInfoLog().toString());
		log.addFine(ConfigProps.getFineLog().toString());
		DcmDeviceCfg.getInstance().logSettings(log);
		
		

		try {
			log.addInfo(" startup ....");
			
			// Running flags must be read before startDcmService, which consults
			// RunningMode.isStart for the device and each connection.
			RunningMode.read(log);
			startDcmService(log);	
			XdsRepAdapterServlet.start(log);
			GlobalCodeMapper.getCodeMapper();
			// Returns at once; the listener is attached in a background thread that may still be
			// retrying when startup finishes.
			setListenerToHl7Adapter(log);						
			Hl7FQUtil.setGlobalHelperListener(this);
			
			startHl7FsImporter(log);
			
			startDbGuard(log);
			
			WrkListMatchDaemon.instance().start(log);			
			
			CfgReloadManager.instance().addListener(new DcmSrvRunningMode());
			// Taken after GlobalCodeMapper.getCodeMapper above has initialised the mapper; a
			// failure earlier in this block leaves both sets null.
			ssGeneral = GlobalCodeMapper.getSchemeSetSystem(CodeSystemDef.general);
			ssXDS = GlobalCodeMapper.getSchemeSetSystem("XdsCodes");
			log.addInfo(" startup end ....");

		} catch (Exception e) {
			ee = e;
			log.addError(" startup Error ....",e);
			throw e;
		}finally {
			// ee is set only in the catch, so the finally can append either a success line or the
			// error summary before writing the one startup log.
			if (ee == null){
				log.addInfo(" has started without problems");
			}else{
				log.addError(" has problems by startup :"+ ee.getMessage());
			}
			log.log();	
		}
		
	}
	
	private void startHl7FsImporter(ArchiveLogMessage log) {
		log.addInfo("TMEDDicomService.startHl7FsImporters ...");
		// Each value of the importer map is cast to Hl7FsImporter and started in the map's
		// iteration order; an empty map starts nothing.
		HashMap map = DcmDeviceCfg.getInstance().getListHl7FsImporter();	        
		Iterator it = map.keySet().iterator();
        while (it.hasNext()){
            String key = it.next().toString();
            log.addInfo("TMEDDicomService.startHl7FsImporter : "+ ((Hl7FsImporter)map.get(key)).getHl7FsImportName());
            ((Hl7FsImporter)map.get(key)).startImporter(log);
        }
		
	}
	
	private void startDbGuard(ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.startDbGuard ....");	
		// All settings are applied before setCfgs and startDbGuard, so the guard starts with the
		// current device values, also after a reload.
		dbguard.setSleep(DcmDeviceCfg.getInstance().getDbGuardSleep());
		dbguard.setOverwrite(DcmDeviceCfg.getInstance().isDbGuardOverwrite());
		dbguard.setCreateLogs(DcmDeviceCfg.getInstance().isDbGuardCreateLogs());
		dbguard.setAmount(DcmDeviceCfg.getInstance().getDbGuardLogAmount());
		dbguard.setCfgs(DcmDeviceCfg.getInstance().getListDbGuardCfg(),log);
		dbguard.startDbGuard(log);
	}
	
	private void stopDbGuard(ArchiveLogMessage log) {
		log.addInfo("TMEDDicomService.stopDbGuard ...");
		dbguard.stopDbGuard(log);
	}
	
	private void stopHl7FsImporter(ArchiveLogMessage log) {
		log.addInfo("TMEDDicomService.stopHl7FsImporters ...");
		// Walks the same importer map as the start method; reloadConfiguration calls this before
		// the configuration is reloaded, so the importers of the old configuration are the ones
		// stopped.
		HashMap map = DcmDeviceCfg.getInstance().getListHl7FsImporter();  
		Iterator it = map.keySet().iterator();
        while (it.hasNext()){
            String key = it.next().toString();
            log.addInfo("TMEDDicomService.stopHl7FsImporter : "+ ((Hl7FsImporter)map.get(key)).getHl7FsImportName());
            ((Hl7FsImporter)map.get(key)).stopImporter(log);
        }		
	}

	/**
	 * Sets the adapter handler on the adapter HL7 server in a background thread,
	 * retrying every second until the server instance exists or the
	 * ForwardManagStartWait time is over.
	 */
	private void setListenerToHl7Adapter(final ArchiveLogMessage logStartup) {
			
		// With no adapter configurations nothing is attached and no thread is started.
		if (DcmDeviceCfg.getInstance().getListAdapterCfgs().size() == 0) {
			logStartup.addInfo("do not add Hl7AdapterHandler to  AdapterHL7ServerService ... list ListAdapterCfgs == null !!! .. return ");
			return;
		}
		Thread td = new Thread() {
			public void run() {				
				long start = System.currentTimeMillis();
				ArchiveLogMessage logs = null;
				boolean stop = false; 
				while (!stop) {
					try {
						// Any exception, including a missing adapter server instance, counts as
						// not yet ready and leads to another try.
						AdapterHL7ServerService.getAdapterInstance().setListener(new Hl7AdapterHandler(TMEDDicomService.this));
						stop = true;
					} catch (Exception e) {
						// The log is created on the first failure only, so a first-try success
						// writes nothing.
						if (logs == null) logs = new ArchiveLogMessage(Action.ARCHIVE_STARTUP, "setHl7AdapterListener"+ DcmDeviceCfg.getInstance().getDeviceName());
						logs.addInfo("  try to set Hl7AdapterListener to AdapterHL7ServerService ... instance == null wait for instance !!!! ForwardManagStartWait :" + DcmDeviceCfg.getInstance().getForwardManagStartWait() + ".sec");
						// Gives up once the elapsed time exceeds the wait in seconds times 1000:
						// with ForwardManagStartWait 30, about 30 one-second retries are made
						// before the error is logged.
						if ((System.currentTimeMillis() - start) > (DcmDeviceCfg.getInstance().getForwardManagStartWait() * 1000)) {
							logs.addError(" unable to set Hl7AdapterListener to AdapterHL7ServerService",e);
							stop = true;
						} else {
							try {
								// An interrupt during the pause is only printed; the loop keeps
								// retrying until the time limit.
								sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					}
				}
				if (logs != null) logs.log();
			}
		};
		td.start();
		
	}


	/**
	 * Rebuilds everything from scratch: AE data, socket factories and the server map are cleared
	 * first, so servers from an earlier start are dropped from the map.
	 */
	public void startDcmService(ArchiveLogMessage logs) throws Exception {
			logs.addFinest("AeDataMap.clearAeDataMap()");
			AeDataMap.clearAeDataMap();	        
			DcmSrvSocketFacMap.instance().clear();
			logs.addFinest("mapAllDcmSrv.clear();");
			mapAllDcmSrv.clear();        
			boolean isStart = true;
			// The device flag does not stop servers from being built; it is passed on as isStart
			// so servers are registered but not started.
			if (!RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName())) {
				logs.addInfo("RunningMode for Device >"+ DcmDeviceCfg.getInstance().getDeviceName()+ " is false .... no start !!! ");
				isStart = false;
			} else {
				logs.addInfo("RunningMode for Device >"+ DcmDeviceCfg.getInstance().getDeviceName()+ " is true .... start it");
			}
			initDcmServerCfg(isStart,logs);
			DcmSrvCfgLoader.setWadoNWCSettings();		
			
			// The flusher is started whatever the device running mode is.
			DBFlusher.instance().start(logs);
			
			CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
			// The forward manager starts unless FQ_DEFAULT_CFG exists and has RunFQInProxy true:
			// no map or a missing value (default false) starts it, RunFQInProxy true skips it.
			if ((cm == null) || ((cm != null) && (!cm.getCIValueBool("RunFQInProxy",false))))
				ForwardManag.getInstance().start(logs);
			
			SpaceKeeper.start(logs);
	}

	/**
	 * Each entry gets its own try, so one server that fails to build or start is logged and the
	 * rest still start; such a server never reaches the map.
	 */
	private void initDcmServerCfg(boolean isStart,ArchiveLogMessage log) throws Exception {
		
		HashMap mapDcmSrv = DcmDeviceCfg.getInstance().getListDcmSrv();
		Iterator it = mapDcmSrv.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			try {
				DcmSrv dcmSrv = new DcmSrv(key, (DcmSrvCfg) mapDcmSrv.get(key));
				startDcmSrv(dcmSrv, isStart,log);
			} catch (Exception e) {
				log.addError("Error starting DcmSrv >" + key, e);
			}
		}
		log.addFine("mapAllDcmSrv .size initDcm >"+mapAllDcmSrv.size());
	}

	
	private void startDcmSrv(DcmSrv dcmSrv, boolean isStart,ArchiveLogMessage log) throws Exception {
   	  
   	  // The connection name, not the configuration map key, is used both for the running flag and
   	  // as the key in mapAllDcmSrv.
   	  String conName = dcmSrv.getDcmSrvCfg().getConnectionName();   	    	     	
   	  // The connection flag key joins device name, "connection." and connection name: device ARC
   	  // and connection main give ARCconnection.main.
   	  if (!RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName()+"connection."+conName)) {
   		log.addInfo("RunningMode for Connection >connection."+conName+ " on Device " +DcmDeviceCfg.getInstance().getDeviceName()  +" is false .... no start !!! ");
   	  } else {   		  
   	     // A server starts only when both its connection flag and the device flag passed in are
   	     // set.
   	     if (isStart) {
   	       log.addInfo("RunningMode for Connection >connection."+conName+ " on Device " +DcmDeviceCfg.getInstance().getDeviceName()  +" is true .... start it !!! ");
   	    	 dcmSrv.start(log);
   	     }
   	  } 
      
      // Registered in every branch, so stopped connections can still be found by startConnection
      // and getProzessXml.
      mapAllDcmSrv.put(conName,dcmSrv);
	}
	
	
	private void checkDbInit(ArchiveLogMessage log) throws Exception {		
		log.addInfo("TMEDDicomService start init dtoCreators .....");		
        // Creator factories for the log, PIX and archive groups are registered before the patch
        // step; an error here propagates and aborts startup.
        DtoGroupUtil.init(new DtoCreatorFacLOG());
        DtoGroupUtil.init(new DtoCreatorFacPIX());
        DtoGroupUtil.init(new DtoCreatorFacArchive());
        
        log.addFinest("TMEDDicomService.DtoDbAdds.doDbPatch .........");
        // Patch failures are only printed, so startup continues after a failed database patch.
        try { DtoDbAdds.doDbPatch(log); } catch (Exception ex) { ex.printStackTrace(); }
	}
	

	/*------------- STOP --------------------*/
	@PreDestroy
	public final void stopService() throws Exception {
			// Steps run in order; if one throws, the later ones are skipped, but the finally still
			// writes the stop log.
			ArchiveLogMessage log = new ArchiveLogMessage(Action.ARCHIVE_STOP, "stop"+ DcmDeviceCfg.getInstance().getDeviceName());
			try {
				
				stopDcmService(log);							
				XdsRepAdapterServlet.stop();
				stopHl7FsImporter(log);
				stopDbGuard(log);
				
				SysMonitor.getInstance().stop(log);
								
				WrkListMatchDaemon.instance().stop(log);
				
			} finally {
				log.addFinest("super.stopService() (ServiceMBean)  ");
				log.log();
			}
	}


	public void stopDcmService(ArchiveLogMessage log) throws Exception {
			// Forwarding and space keeping stop before the servers, so no new work is taken from
			// them while connections close.
			ForwardManag.getInstance().stop(log);
			SpaceKeeper.stop(log);
			AeDataMap.clearAeDataMap();
			// Servers are stopped but left in the map, so startConnection or startDevice can bring
			// them up again.
			Iterator it = mapAllDcmSrv.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				((DcmSrv) mapAllDcmSrv.get(key)).stop(log);
			}
			// Pending store notifications are sent before the DB flusher is stopped last.
			StoreInfoNotifier.getInstance().sendAllHandlers(log);			
			DBFlusher.instance().stop(log);
	}

	public void stopDevice(ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.stopDevice ... >"+ DcmDeviceCfg.getInstance().getDeviceName());
		// The device flag is cleared before stopping, so a later startDevice passes its running
		// check.
		RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName());
		stopDcmService(log);
	}

	public void startDevice(ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.startDevice ... >"+ DcmDeviceCfg.getInstance().getDeviceName());
		// Starting an already running device throws instead of building a second set of servers.
		if (!RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName())) {
			RunningMode.setStart(DcmDeviceCfg.getInstance().getDeviceName());
			startDcmService(log);
		} else {
			throw new Exception("TMEDDicomService.startDevice ... isDeviceRunning >"+ RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName()));
		}
	}

	public void stopConnection(String connection, ArchiveLogMessage log)
			throws Exception {
		log.addInfo("TMEDDicomService.stopConnection ... >" + connection);
		// Unknown connection names throw; known ones get their flag cleared before the server
		// stops, so a device restart leaves them down.
		if (mapAllDcmSrv.containsKey(connection)) {
			RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
					+ "connection." + connection);
			((DcmSrv) mapAllDcmSrv.get(connection)).stop(log);
		} else {
			throw new Exception("unable to stop connection >" + connection
					+ " not found !!!");
		}
	}

	/**
	 * Starts the device if it is stopped, marking all its connections as
	 * stopped first.
	 */
	private void checkDeviceRunning(ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.checkDeviceRunning... ");
		// When the device is down, every configured connection is marked stopped before
		// startDevice, so startDcmSrv builds all servers but starts none; the caller then starts
		// only the connection it asked for.
		if (!RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName())) {
			log
					.addFine("startConnection... device is stoped .. start device stop all other connections ..");
			HashMap mapDcmSrv = DcmDeviceCfg.getInstance().getListDcmSrv();
			Iterator it = mapDcmSrv.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				RunningMode.setStop(DcmDeviceCfg.getInstance().getDeviceName()
						+ "connection." + key);
			}
			startDevice(log);
		}

	}

	public void startConnection(String connection, ArchiveLogMessage log)
			throws Exception {
		log.addInfo("TMEDDicomService.startConnection ... >" + connection);
		// Existence is checked before checkDeviceRunning, which may rebuild the map through
		// startDevice; the server is therefore fetched only afterwards.
		if (mapAllDcmSrv.containsKey(connection)) {
			checkDeviceRunning(log);
			RunningMode.setStart(DcmDeviceCfg.getInstance().getDeviceName()
					+ "connection." + connection);
			DcmSrv dcmSrv = (DcmSrv) mapAllDcmSrv.get(connection);
			// Skips the start when the server already runs, so a repeated call only logs.
			if (!dcmSrv.isRunningMode()) {
				log
						.addFine("TMEDDicomService.startConnection is not running ....");
				dcmSrv.start(log);
			} else {
				log.addFine("connection >" + connection + " already running !!!!!!");
			}
			
		} else {
			throw new Exception("unable to start connection >" + connection
					+ " not found !!!");
		}
	}

	/**
	 * Starts the connection if it is stopped, marking all its called AETs as
	 * stopped first.
	 */
	private DcmSrv checkConnectionRunning(String connection,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.checkConnectionRunning ... connection >"
				+ connection);
		DcmSrv dcmSrv = null;
		if (mapAllDcmSrv.containsKey(connection)) {
			dcmSrv = (DcmSrv) mapAllDcmSrv.get(connection);
			// When the connection flag is off, every called AET of that connection is marked
			// stopped under device + "connection." + connection + "Called." + AET before
			// startConnection, so only the AET or service asked for comes up afterwards.
			if (!RunningMode.isStart(DcmDeviceCfg.getInstance()
					.getDeviceName()
					+ "connection." + connection)) {
				HashMap map = dcmSrv.getDcmSrvCfg().getMapNetworkAE();
				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					DcmSrvNetworkAeCfg nwcfg = (DcmSrvNetworkAeCfg) map.get(it
							.next().toString());
					RunningMode.setStop(DcmDeviceCfg.getInstance()
							.getDeviceName()
							+ "connection."
							+ connection
							+ "Called." + nwcfg.getCalledAet());
				}
				startConnection(connection, log);
			}
		} else {
			throw new Exception("unable to checkConnectionRunning connection >"
					+ connection + " not found !!!");
		}
		// Returns the server found when this method was entered; unknown connections have already
		// thrown.
		return dcmSrv;
	}

	public void startCalled(String connection, String called,
			ArchiveLogMessage log) throws Exception {
		// Checks the connection first, then brings up the device and the connection in that order
		// before starting the called AET.
		if (!mapAllDcmSrv.containsKey(connection)) {
			throw new Exception("unable to startCalled connection >"
					+ connection + " not found !!!");
		}
		log.addInfo("TMEDDicomService.startCalled ... connection >"
				+ connection + "called >" + called);
		checkDeviceRunning(log);
		DcmSrv dcmSrv = checkConnectionRunning(connection, log);
		dcmSrv.startCalledAet(called, log);
	}

	public void stopCalled(String connection, String called,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.stopCalled ... connection >" + connection
				+ "called >" + called);
		// Stopping a called AET changes neither the device nor the connection flags.
		if (mapAllDcmSrv.containsKey(connection)) {
			((DcmSrv) mapAllDcmSrv.get(connection)).stopCalledAet(called, log);
		} else {
			throw new Exception("unable to stopCalled connection >" + connection
					+ " not found !!!");
		}
	}

	public void startCalling(String connection, String called, String calling,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.startCalling ... connection >"
				+ connection + "called >" + called + " calling >" + calling);
		// Same cascade as startCalled: device, then connection, then the calling AET under its
		// called AET.
		if (mapAllDcmSrv.containsKey(connection)) {
			checkDeviceRunning(log);
			DcmSrv dcmSrv = checkConnectionRunning(connection, log);
			dcmSrv.startCallingAet(called, calling, log);
		} else {
			throw new Exception("unable to startCalling connection >"
					+ connection + " not found !!!");
		}
	}

	public void stopCalling(String connection, String called, String calling,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.stopCalling ... connection >" + connection
				+ "called >" + called + " calling >" + calling);
		// Only the calling AET is stopped; its called AET and connection stay as they are.
		if (mapAllDcmSrv.containsKey(connection)) {
			((DcmSrv) mapAllDcmSrv.get(connection)).stopCallingAet(called,
					calling, log);
		} else {
			throw new Exception("unable to stopCalling connection >"
					+ connection + " not found !!!");
		}
	}

	public void startDeviceService(String service, ArchiveLogMessage log)
			throws Exception {
		log.addInfo("TMEDDicomService.startDeviceService ... service >"
				+ service);
		checkDeviceRunning(log);
		DcmSrv dcmSrv = null;
		// Walks the configured servers by connection name; a configured connection missing from
		// mapAllDcmSrv makes checkConnectionRunning throw and ends the loop early.
		HashMap mapDcmSrv = DcmDeviceCfg.getInstance().getListDcmSrv();
		Iterator it = mapDcmSrv.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			dcmSrv = checkConnectionRunning(((DcmSrvCfg) mapDcmSrv.get(key))
					.getConnectionName(), log);
			dcmSrv.startService(service, log);
		}
	}

	public void stopDeviceService(String service, ArchiveLogMessage log)
			throws Exception {
		log.addInfo("TMEDDicomService.stopDeviceService ... service >"
				+ service);
		// Unlike the start method, this walks the registered servers, so servers that failed to
		// build are skipped.
		Iterator it = mapAllDcmSrv.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			DcmSrv dcmSrv = (DcmSrv) mapAllDcmSrv.get(key);
			dcmSrv.stopService(service, log);
		}
	}

	public void startService(String connection, String called, String service,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.startService ... connection >"+ connection + "called >" + called + " service >"+ service);
		// There is no own existence check; checkConnectionRunning throws for an unknown
		// connection.
		checkDeviceRunning(log);
		DcmSrv dcmSrv = checkConnectionRunning(connection, log);
		dcmSrv.startService(called, service, log);
	}

	public void stopService(String connection, String called, String service,
			ArchiveLogMessage log) throws Exception {
		log.addInfo("TMEDDicomService.stopService ... connection >"+ connection + "called >" + called + " service >"+ service);
		// Unknown connections throw; for known ones only the service of the named called AET is
		// stopped.
		if (mapAllDcmSrv.containsKey(connection)) {
			((DcmSrv) mapAllDcmSrv.get(connection)).stopService(called,
					service, log);
		} else {
			throw new Exception("unable to stopService connection >"
					+ connection + " not found !!!");
		}
	}

	public Element getProzessXml() throws Exception {
		ServiceXmlCreator procXml = new ServiceXmlCreator();
		String connectClass = "com.melvitro.archive.config.runningmode.DcmSrvRunningMode";
		DicomDeviceServiceNode device = new DicomDeviceServiceNode();
		// Running is reported as info and stopped as severe; the same values are used for
		// connections.
		String runningMode = RunningMode.isStart(DcmDeviceCfg.getInstance()
				.getDeviceName()) ? "info" : "severe";
		device.addDicomDevice(DcmDeviceCfg.getInstance().getDeviceName(),
				connectClass, runningMode);
		DicomNetworkConnectionServiceNode connection = new DicomNetworkConnectionServiceNode(
				DcmDeviceCfg.getInstance().getDeviceName() + ".Connections");
		DicomTransferCapabilitiesServiceNode service = new DicomTransferCapabilitiesServiceNode(
				DcmDeviceCfg.getInstance().getDeviceName() + ".Services");
		HashMap mapDeviceServices = new HashMap();
		Iterator it = mapAllDcmSrv.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			String runningModeCon = "";
			// A stopped device marks every connection severe whatever its own flag says.
			if (runningMode.equals("severe")) {
				runningModeCon = "severe";
			} else {
				runningModeCon = RunningMode.isStart(DcmDeviceCfg
						.getInstance().getDeviceName()
						+ "connection." + key) ? "info" : "severe";
			}
			connection.addDicomConnection(key, connectClass, runningModeCon);

			// Each server adds its network AE nodes and fills mapDeviceServices with the services
			// it knows, which are written at device level after the loop.
			ArrayList listNwAes = ((DcmSrv) mapAllDcmSrv.get(key))
					.getNetworkAEsProzessXml(runningModeCon,
							mapDeviceServices);
			for (int i = 0; i < listNwAes.size(); i++) {
				connection
						.addDicomNetworkAE((DicomNetworkAEServiceNode) listNwAes
								.get(i));
			}

		}
		device.addDicomConnection(connection);
		it = mapDeviceServices.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next().toString();
			// Each collected service is added with its map value converted by toString as its
			// state string.
			service.addDicomService(key, connectClass,
					mapDeviceServices.get(key).toString());
		}
		device.addDicomService(service);
		procXml.addDevice(device);
		return procXml.getXML();
	}

	/**
	 * Synchronized so two reloads cannot interleave. The first phase stops forwarding, importers
	 * and the DB guard, then reloads properties, code mappers and the database configuration; the
	 * second phase stops dropped servers, adds new ones, reloads the rest and restarts the
	 * workers.
	 */
	public synchronized void reloadConfiguration(boolean reloadSysReport) throws Exception {
			ArchiveLogMessage log = new ArchiveLogMessage(
					Action.ARCHIVE_RELOAD_CONFIG, "of archive "
							+ DcmDeviceCfg.getInstance().getDeviceName());

			try {
				ForwardManag.getInstance().stop(log);
				
				stopHl7FsImporter(log);
				stopDbGuard(log);
				
				ConfigProps.reload();
				GlobalCodeMapper.reloadCodeMapper();
				HL7CodeMapper.instance().reloadCM();
				LogCodeMapper.instance().reloadCM();
				ArchiveCodeMapper.instance().reloadCM();
				// reload db values
				DcmSrvCfgLoader.loadDcmServiceCfg();
			} catch (Exception e) {												
					// A fresh log is made for the error, so entries already added to the reload
					// log are not written; the exception is rethrown and the second phase never
					// runs.
					log = new ArchiveLogMessage(Action.ARCHIVE_RELOAD_CONFIG," reload error "+ DcmDeviceCfg.getInstance().getDeviceName());
					log.addError("Error DcmSrvCfgLoader reloadConfiguration : ",e);
					log.log();
					throw e;
			}
			
			try {
				log.addInfo("TMEDDicomService.reloadConfiguration");
				log.addInfo("set HierarchicalUrlResolver to HierarchicalUrlProvider .........");
				// Set again because the system XDS helper may have changed with the reloaded
				// configuration.
				HierarchicalUrlProvider.getInstance().setUrlResolver(SpiritSysManag.getInstance().getSystemXdsHelper());
				
				log.addInfo("DcmSrvCfgLoader and ConfigProps reloaded :");
				
				log.addInfo(ConfigProps.getInfoLog().toString());
				log.addFine(ConfigProps.getFineLog().toString());
				DcmDeviceCfg.getInstance().logSettings(log);
				
				// AE data and socket factories are cleared so that servers read them again from
				// the new configuration.
				AeDataMap.clearAeDataMap();
				// clears the socket factories from memory
				DcmSrvSocketFacMap.instance().clear();
				log.addFinest("AeDataMap.clearAeDataMap()");
				HashMap map = DcmDeviceCfg.getInstance().getListDcmSrv();
				// remove not existed connection
				log.addInfo("mapAllDcmSrv.size >" + mapAllDcmSrv.size());
				// Servers whose key is missing from the new configuration are stopped and
				// collected; they are removed only after the loop, since removing during keySet
				// iteration would throw ConcurrentModificationException.
				Iterator it = mapAllDcmSrv.keySet().iterator();
				ArrayList listRemove = new ArrayList();
				while (it.hasNext()) {
					String key = it.next().toString();
					log.addInfo("check key >" + key);
					if (!map.containsKey(key)) {
						log.addInfo("remove key >" + key);
						log.addFine("DicomService.reloadConfiguration running DcmSrv >"+ key + " not found in new Cfg.. stop and remove it ...");
						log.addFinest("removed Dcm Server cfg :"+ ((DcmSrv) mapAllDcmSrv.get(key)).getDcmSrvCfg());
						((DcmSrv) mapAllDcmSrv.get(key)).stop(log);
						listRemove.add(key);
					}else {
						log.addInfo("not remove key >" + key);
					}
				}
				for (int i = 0; i < listRemove.size(); i++) {
					log.addInfo("mapAllDcmSrv remove key >"+ listRemove.get(i));
					mapAllDcmSrv.remove(listRemove.get(i));
				}
				listRemove.clear();
	
				// start new connections
				it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					log.addInfo("check2 key >" + key);
					if (!mapAllDcmSrv.containsKey(key)) {
						try {
							log.addInfo("remvove2 key >" + key);
							log.addFine("DicomService.reloadConfiguration new DcmSrv >"+ key + " found in new Cfg start it ....");
							log.addFinest("new Dcm Server cfg :"+ map.get(key));
							DcmSrv dcmSrv = new DcmSrv(key, (DcmSrvCfg) map.get(key));
							startDcmSrv(dcmSrv, RunningMode.isStart(DcmDeviceCfg.getInstance().getDeviceName()),log);
							listRemove.add(key);
						} catch (Exception e) {
							log.addError("DicomService.reloadConfiguration Error starting DcmSrv >"+ key, e);
						}
					}else {
						log.addInfo("not remvove2 key >" + key);
					}
				}
				// newly started servers need no reload of their cfg
				for (int i = 0; i < listRemove.size(); i++) {
					map.remove(listRemove.get(i));
				}
				// Only keys present both before and after are meant to remain here; each gets
				// reloadCfg with its new configuration. A new server that failed to start was
				// neither removed nor registered, so its key reaches the throw and the remaining
				// reload steps are skipped.
				it = map.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next().toString();
					DcmSrv srv = (DcmSrv) mapAllDcmSrv.get(key);
					if (srv != null) {
						srv.reloadCfg((DcmSrvCfg) map.get(key), log);
					} else {
						throw new Exception("DcmSrv not found  >"+ srv+ "< for key >"+ key);
					}
				}
				// From here on the same workers as at startup are started again in the same order.
				DcmSrvCfgLoader.setWadoNWCSettings();
				DBFlusher.instance().start(log);
	
				CodeMap cm = ArchiveCodeMapper.getCodeMapper().getCodeMap("FQ_DEFAULT_CFG");
				if ((cm == null) || ((cm != null) && (!cm.getCIValueBool("RunFQInProxy",false))))
					ForwardManag.getInstance().start(log);
				
				SpaceKeeper.start(log);
					
				// Starts another retry thread that attaches a fresh Hl7AdapterHandler.
				setListenerToHl7Adapter(log);
				
				Hl7FQUtil.setGlobalHelperListener(this);
				
				startHl7FsImporter(log);
				
				startDbGuard(log);
				
				WrkListMatchDaemon.instance().start(log);
				
				// The system report configuration is reloaded only when the caller asks for it.
				if (reloadSysReport)
					new SysReportCfgReLoader().cfgReload();
				
				
				
				log.addInfo("reloading via PixHL7ServerReloader, PixUpdateHL7ServerReloader, ArchiveHL7ServerReloader, XdsHL7ServerReloader, AdapterHL7ServerReloader");
				// The HL7 servers are reloaded last, after the device configuration and code maps
				// they read are current.
				new PixHL7ServerReloader().cfgReload();
				new PixUpdateHL7ServerReloader().cfgReload();
				new ArchiveHL7ServerReloader().reloadConfiguration();
				new XdsHL7ServerReloader().cfgReload();
				new AdapterHL7ServerReloader().reloadConfiguration();

			} catch (Exception e) {
				log.addError("reload error", e);
				throw e;
			} finally {
				log.log();
			}

	}

	public static void setInstance(Object inst) throws Exception {
		// Stores any object; getInstance casts it, so only a TMEDDicomService should be passed.
		instance = inst;
	}

	public static TMEDDicomService getInstance() throws Exception {
		// Outside the container the first call builds and starts a new service here; startService
		// registers it, so later calls reuse it.
		if (instance == null) {
			new TMEDDicomService().startService();
			if (instance == null) {
				throw new Exception("TMEDDicomService not running!!!");
			}
		}
		return (TMEDDicomService) instance;
	}

	public String getArchiveDeviceHost() {
		return DcmDeviceCfg.getHostname();
	}

	public void notifyForwardManag(String fwGroup) {
		// These delegations answer from the current DcmDeviceCfg, so their results follow the last
		// reload.
		ForwardManag.getInstance().notify(fwGroup);
	}

	public ArrayList getHl7ForwardMapFor(String nwConName, String msgType) {
		return DcmDeviceCfg.getInstance().getHl7ForwardMapFor(nwConName, msgType);
	}

	public SpiritHl7Forward getHl7ForwardFor(String cfgName) {
		return DcmDeviceCfg.getInstance().getHl7Forward(cfgName);
	}

	public Object getHl7Connection(String hl7ConName) {
		return DcmDeviceCfg.getInstance().getHl7ConnectCfg(hl7ConName);
	}

	/**
	 * Returns the DcmSrv whose network AEs contain the given called AET, or null.
	 */
	public DcmSrv getDcmSrvForAet(String aet) {
		// Checks servers and their network AEs in HashMap order and returns the first exact,
		// case-sensitive match; if two connections share a called AET, which one is returned is
		// not defined.
		Iterator it = mapAllDcmSrv.keySet().iterator();
		System.out.println("getDcmSrvForAet :" + aet);
		while (it.hasNext()) {
			String nwc = it.next().toString();
			System.out.println("handle nwc :" + nwc);
			DcmSrv srv = (DcmSrv) mapAllDcmSrv.get(nwc);
			HashMap networkAes = srv.getDcmSrvCfg().getMapNetworkAE();
			Iterator itAets = networkAes.keySet().iterator();
			while (itAets.hasNext()) {
				DcmSrvNetworkAeCfg nwAe = (DcmSrvNetworkAeCfg) networkAes.get(itAets.next().toString());
				System.out.println("handle nwAe.getCalledAet() :" + nwAe.getCalledAet());
				if (nwAe.getCalledAet().equals(aet))
					return srv;
			}
		}
		return null;
	}
	
	public static SchemeSetSystem generalSchemeSetSystem() throws Exception{
		// Throws until startService has finished, or when the code mapper has no general scheme
		// set.
		if(ssGeneral == null){
			throw new Exception("SchemeSetSystem with name 'general' NOT found");
		}
		return ssGeneral;
	}
	
	public static SchemeSetSystem xdsSchemeSetNN() throws Exception{
		// Throws until startService has finished, or when the code mapper has no XdsCodes scheme
		// set.
		if(ssXDS == null){
			throw new Exception("SchemeSetSystem with name 'XdsCodes' NOT found");
		}
		return ssXDS;
	}


	public static void main(String[] args) throws Exception {
		System.setProperty("spirit.useSTL", "true");

		// Watches log4j.xml for changes, then starts the service and the archive HL7 server
		// directly without a container.
		DOMConfigurator.configureAndWatch("log4j.xml", 10);
		new TMEDDicomService().startService();
		new ArchiveHL7ServerService().startService();
		
	}


}
