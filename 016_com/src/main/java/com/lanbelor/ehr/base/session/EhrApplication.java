/*
 * Holds one process-wide application object that loads configuration, starts background monitor
 * threads, joins a cluster group and keeps a map of live sessions. The three-argument getInstance
 * runs _init, which checks the names, builds the instance under a lock, starts the monitor and
 * session-invalidation threads, notifies plugins and starts the group member; after that, the
 * no-argument getInstance returns the instance or reports the stored start error. Sessions are
 * added, re-keyed and destroyed while holding the session map's own lock, with limits on total
 * sessions and on async sessions per user. Web-service endpoints come from the optional SUSI
 * configuration, looked up by URL or by key, with a wrapped default client as fallback.
 */
package com.lanbelor.ehr.base.session;

import com.lanbelor.codesystem.access.CSListener;
import com.lanbelor.codesystem.access.SpiritCodeSystem;
import com.lanbelor.codesystem.define.CodeSystemDef;
import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.config.interfaces.WSE;
import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ehr.base.common.codemap.EhrCodeMapper;
import com.lanbelor.ehr.base.config.EhrApplicationCfg;
import com.lanbelor.ehr.base.config.EhrConfigManager;
import com.lanbelor.ehr.base.config.PluginCfg;
import com.lanbelor.ehr.base.config.PluginScanner;
import com.lanbelor.ehr.base.groups.EhrBaseGroupMember;
import com.lanbelor.ehr.base.groups.session.EhrBaseGroupHandler_Session;
import com.lanbelor.ehr.base.interfaces.EhrBaseUser;
import com.lanbelor.ehr.base.interfaces.EhrBaseUserSetter;
import com.lanbelor.ehr.base.license.EhrBaseLicenseManager;
import com.lanbelor.ehr.base.plugin.EhrBasePluginCreator;
import com.lanbelor.ehr.base.plugin.EhrBasePluginServletExecuter;
import com.lanbelor.ehr.base.plugin.EhrBaseServletExecuterRegistry;
import com.lanbelor.ehr.base.plugin.SHandlerExecutionTracker;
import com.lanbelor.ehr.base.session.servlet.EhrMultiServletSession;
import com.lanbelor.ehr.base.session.servlet.EhrPlainSession;
import com.lanbelor.ehr.base.susi.COBClassModelEhrBase;
import com.lanbelor.ehr.shared.exception.EhrApplicationException;
import com.lanbelor.ehr.shared.exception.EhrException;
import com.lanbelor.ehr.shared.exception.EhrExceptionCode;
import com.lanbelor.exception.SException;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.license.ihe.Product;
import com.lanbelor.license.ihe.Profile;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.resource.endpoint.WSEImpl;
import com.lanbelor.susi.core.resource.endpoint.WSEWrapped;
import com.lanbelor.susi.core.service.SusiServiceImpl;
import com.lanbelor.susi.core.service.SusiServiceStartStop;
import com.lanbelor.susi.soap.connection.URLConnectionSetup;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.translog.soap.STLSoapSysOut;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.archive.log.transaction.Transaction;
import com.melvitro.cfg.ConfigProps;
import com.melvitro.cldto.base.creator.DtoGroupCreatorFacCl;
import com.melvitro.cldtoehr.creator.DtoCreatorFacClEHR;
import com.melvitro.cldtoehr.shared.DtoInfoFacEHR;
import com.melvitro.cldtouser.creator.DtoCreatorFacClUSER;
import com.melvitro.log.base.Action;
import com.melvitro.log.util.LogFactory;

import config.AeDataMap;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Works as a singleton: the constructors are private, _init sets _instance, and a failed start or
 * destroy clears it again.
 */
public final class EhrApplication {

	private static final Logger logger = Logger.getLogger(EhrApplication.class.getName());
	public static final String PERM_MNG_APPLICATION_NAME = "SpiritEHR";

	/**
	 * Assigned only inside the _syncObj lock in _init; reset to null when the creating thread's
	 * start fails and at the very end of destroy.
	 */
	private static EhrApplication _instance = null;
	private static Object _syncObj = new Object();
	/**
	 * Both names keep these placeholder texts until the constructor assigns them, which happens
	 * only after initSusi succeeds.
	 */
	private static String _applicationName = "no_applicationName_set";
	private static String _licenseProductName = "no_licenseProductName_set";
	/**
	 * Resolved from the local host in the constructor; being static, it holds the value from the
	 * most recent construction.
	 */
	private static String _hostName = null;

	/**
	 * The constructor's setLogLevel call loads this from configuration, so _init passes the
	 * configured value, not the initial false, to the monitor thread.
	 */
	private static boolean _writeDaemonLogs = false;
	/**
	 * Keeps the message of the last exception thrown in _init, so the no-argument getInstance can
	 * report why no instance exists.
	 */
	private static String _initError = null;

	/**
	 * Usually keyed by session id, but updateEhrSessionIndex can add more keys for the same
	 * session. The code here locks on this map object for every read and write, and getEhrSessions
	 * hands out this same object.
	 */
	private HashMap<String, EhrSessionBase> _mapSessions = new HashMap<String, EhrSessionBase>();
	private EhrApplicationCfg _ehrApplCfg = null;
	/**
	 * Called in insertion order before and after destroy and after each config reload;
	 * addApplicationListener skips entries that are already present.
	 */
	private ArrayList<EhrApplicationListener> _listAppListener = new ArrayList<EhrApplicationListener>();
	/**
	 * Maps an action name to a servlet executer; addServletExecuter keeps the first executer
	 * registered for each action.
	 */
	private EhrBaseServletExecuterRegistry _appServletExecReg = EhrBaseObjectCreator.getInstance().createServletExecuterRegistry(
			"EhrApplicationServletExecuterRegistry");

	private EhrBaseGroupMember _groupMember = null;
	private EhrBaseUserSetter _userSetter = null;

	/**
	 * Static, so one counter thread exists per process: _controlMonitorExecutionCounter creates it
	 * lazily, and destroy interrupts it and sets it back to null.
	 */
	private static MonitorExecutionCounter mec = null;

	private EhrBaseLicenseManager licenseManager = null;

	/**
	 * This field and susi stay null when no SUSI code system exists for the application; susiCfg,
	 * wse4UrlOrKey and getWSEDefaultClient check susi and throw in that case.
	 */
	private SusiServiceImpl baseService = null;
	private SusiCfg susi = null;

	private WSE wseDefaultClient = null;

	/**
	 * After a reload, the new code system object replaces susi, and this listener registers itself
	 * on that object so later reloads are still seen. reloadStart does nothing.
	 */
	private CSListener susiReloadListener = new CSListener() {
		public void reloadStart(SpiritCodeSystem cs) {
		}

		public void reloadFinihsed(SpiritCodeSystem cs) {
			susi = (SusiCfg) cs;
			susi.addListener(susiReloadListener);
		}
	};

	static {
		// This call sits outside the try, so an exception here fails class initialisation, while
		// errors from the calls below are only printed.
		COBClassModelEhrBase.init();
		try {
			ConfigProps.init();
			DtoInfoFacEHR.getInstance();
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClEHR());
			DtoGroupCreatorFacCl.registerDtoGroupCreatorFac(new DtoCreatorFacClUSER());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialises the class model of every scanned plugin, whether or not SUSI is configured. It
	 * returns early, leaving susi, wseDefaultClient and baseService null, when the application has
	 * no SUSI code system. Otherwise it registers the reload listener, sets up the default client
	 * and starts the "EhrBaseService" service if one exists.
	 */
	private void initSusi(String applName, Transaction t) throws Exception {
		PluginScanner pscanner = new PluginScanner();
		for (PluginCfg cfg : pscanner.scan(t).values()) {
			cfg.initCOB();
		}
		if (!SUSICfgAccess.csExists(new CodeSystemDef(applName, "com.lanbelor.susi.core.SusiCfgImpl")))
			return;
		susi = (SusiCfg) new SUSICfgAccess(applName).cs();
		susi.addListener(susiReloadListener);
		wseDefaultClient = createWSEDefaultClient(t.getLog());
		baseService = (SusiServiceImpl) (Object) susi.filter().service("EhrBaseService", false);
		if (baseService != null) {
			t.addInfo("Start SUSI 'EhrBaseService' :" + baseService.buildCfgHierarchyInfo());
			// Service start-up output goes to the transaction's STL log when
			// ArchiveLogMessage.useSTL is true, and to a System.out sink otherwise.
			new SusiServiceStartStop(baseService).startMainService(ArchiveLogMessage.useSTL() ? t.getLog().stl() : new STLSysOut());
		} else {
			t.addInfo("NO SUSI 'EhrBaseService' found in :" + susi.buildCfgHierarchyInfo());
		}
	}

	/**
	 * Needs initSusi to have found an "EhrBaseService"; without one, baseService is null.
	 */
	public File getConfigFileCore(String dir) {
		return baseService.cfgFileCore(dir);
	}

	/**
	 * Only the first successful call uses the arguments. Once an instance exists, later calls
	 * return it unchanged, and _init checks again inside its lock for a call that raced this one.
	 */
	public static EhrApplication getInstance(String applName, String groupCfgPrefix, String licenseProductName) throws Exception {
		if (_instance == null)
			_init(applName, groupCfgPrefix, licenseProductName);

		return _instance;
	}

	/**
	 * For use after start-up. The exception text carries _initError, which is null if start was
	 * never tried or never failed.
	 */
	public static EhrApplication getInstance() {
		if (_instance == null) {
			throw new IllegalArgumentException("EhrApplication init has failed for this reason: " + _initError);
		}
		return _instance;
	}

	/**
	 * The names are checked before the Transaction exists. The locked block builds the instance
	 * and its threads. Plugin notification and the cluster join run outside the lock, and only in
	 * the thread that created the instance; instanceCreated marks that thread, since a thread that
	 * finds an existing instance just returns.
	 */
	private static void _init(String applName, String groupCfgPrefix, String licenseProductName) throws Exception {
		boolean instanceCreated = false;
		if (applName == null || applName.trim().length() == 0)
			throw new EhrApplicationException(EhrExceptionCode.CONFIG, "NO ApplicationName given -> NOT starting !!! ");
		if (licenseProductName == null || licenseProductName.trim().length() == 0)
			throw new EhrApplicationException(EhrExceptionCode.LICENSE, "NO licenseProductName given -> NOT starting !!! ");
		Transaction t = new Transaction(Action.EHR_APPL_START, "EhrApplication Start for " + applName, applName);
		try {
			synchronized (_syncObj) {
				if (_instance != null)
					return;
				_instance = new EhrApplication(applName, groupCfgPrefix, licenseProductName, t);
				instanceCreated = true;
				t.addInfo("EhrApplication._init: EhrApplication created (Hash= " + _instance.hashCode() + ")");
				// The no-argument getInstance works here because _instance was assigned just
				// above.
				int sleepSec = (int) getInstance().getEhrApplicationCfg().getDoubleValueFor(
						EhrApplicationCfg.DOUBLE_mainMonitorThreadSleepSec);
				EhrBaseMonitorThread.getInstance(applName, sleepSec, _writeDaemonLogs).start();
				double sessionTimeoutInMin = getInstance().getEhrApplicationCfg().getDoubleValueFor(EhrApplicationCfg.DOUBLE_sessionTimeOut);
				// Worked example: a 30-minute timeout gives 30*60/10 = 180 seconds. The int cast
				// truncates, so a timeout of 0.1 minutes gives 6/10, which becomes 0.
				int desiredSleepInSec = (int) ((sessionTimeoutInMin * 60) / 10);
				t.addInfo("EhrApplication._init: adding EhrBaseSessionInvalidationThread with desiredSleepInSec (1/10th of the sessionTimeout)= "
						+ desiredSleepInSec);
				EhrBaseMonitorThread.getNullAbleInstance().addListener(new EhrBaseSessionInvalidationThread(desiredSleepInSec));
				_controlMonitorExecutionCounter();
			}
			if (instanceCreated) {
				// For each plugin flagged notifyAppStarted, a new creator object is made through
				// its no-argument constructor, and its notifyAppStarted(Transaction) is called by
				// reflection. Any failure here aborts the whole start through the catch below.
				HashMap<String, PluginCfg> mapPlugs = _instance._ehrApplCfg.getAllPluginCfg();
				Iterator<String> it = mapPlugs.keySet().iterator();
				t.addInfo("EhrApplication._init: checking plugins for 'notifyAppStarted'");
				while (it.hasNext()) {
					PluginCfg plugCfg = mapPlugs.get(it.next());
					if (plugCfg.isNotifyAppStarted()) {
						t.addInfo("EhrApplication._init: notifyAppStarted==TRUE for pluginCreatoerClass= "
								+ plugCfg.getPluginCreatorClass());
						EhrBasePluginCreator plugCreator = (EhrBasePluginCreator) Class.forName(plugCfg.getPluginCreatorClass()).newInstance();
						// getDeclaredMethod finds only a method declared in the creator class
						// itself, not an inherited one; setAccessible lets a non-public method be
						// invoked.
						Method m = plugCreator.getClass().getDeclaredMethod("notifyAppStarted", new Class[] { Transaction.class });
						m.setAccessible(true);
						m.invoke(plugCreator, new Object[] { t });
					} else {
						t.addFinest("EhrApplication._init: notifyAppStarted==FALSE for pluginCreatoerClass= " + plugCfg.getPluginCreatorClass());
					}
				}

				t.addInfo("EhrApplication._init: initializing AldeZa ...");
				// The session group handler is registered with the HandlerRegistry before the
				// group member is started.
				_instance._groupMember = new EhrBaseGroupMember(groupCfgPrefix);
				t.addInfo("EhrApplication._init: adding GroupHandler_Session");
				HandlerRegistry.getInstance().registerHandler(
						new EhrBaseGroupHandler_Session(_instance._groupMember.getHandlerType()));
				_instance._groupMember.start();

			}
		} catch (Exception e) {
			// Only the thread that created the instance discards it, so a later three-argument
			// getInstance tries the start again; the exception is then rethrown to the caller.
			if (instanceCreated)
				_instance = null;
			_initError = e.getMessage();
			t.addError("EhrApplication._init: application start has failed !!!", e);
			e.printStackTrace();
			throw e;
		} finally {
			// Runs on every path, including the early return when another thread already created
			// the instance.
			t.stop();
		}
	}

	private static void _controlMonitorExecutionCounter() throws ConfigurationException {

		boolean mecEnabled = getInstance().getEhrApplicationCfg().getBooleanValueFor(EhrApplicationCfg.BOOL_startMonitorExecutionCounter);
		// The configured value is in units of 100 ms, so a setting of 5 gives 500 ms.
		int sleepInMillis = getInstance().getEhrApplicationCfg().getIntValueFor(EhrApplicationCfg.INT_monitorExecutionCounterSleepIn100Millis) * 100;

		// The thread is created and started on the first call even when disabled; on and off only
		// switch it. This runs at start-up and after every config reload.
		if (mec == null) {
			mec = new MonitorExecutionCounter();
			mec.start();
		}

		if (mecEnabled) {
			logger.debug(mec.getLogPref() + "switching ON Monitor");
			logger.debug(mec.getLogPref() + "sleepInMillis= " + sleepInMillis);
			mec.on(sleepInMillis);
		} else {
			logger.debug(mec.getLogPref() + "switching OFF Monitor");
			mec.off();
		}
	}

	/**
	 * Teardown runs in this order: beforeDestroy listeners, local session destruction,
	 * afterDestroy listeners, monitor thread, servlet executers, counter thread, cluster stop, and
	 * finally the singleton reference. An exception from a listener is logged, and the loop goes
	 * on.
	 */
	public void destroy() {
		long start = System.currentTimeMillis();
		Transaction trans = new Transaction(Action.EHR_APPL_STOP, "Ehr Application Stop", _applicationName);
		try {
			trans.addInfo("destory EhrApplication :" + getApplicationName());
			trans.addInfo("destory -> call listeners for 'beforeDestroy' size :" + _listAppListener.size());
			for (int i = 0; i < _listAppListener.size(); i++) {
				try {
					_listAppListener.get(i).beforeDestroy(trans);
				} catch (Exception e) {
					trans.addError("EhrApplication beforeDestroy error " + e.getMessage(), e);
				}
			}

			Iterator it = null;
			synchronized (_mapSessions) {
				// Iterates a key snapshot taken under the lock, so destroyEhrSession can remove
				// entries during the loop. For a session stored under several keys, the first key
				// destroys it, and each later key then hits the already-destroyed branch and is
				// removed.
				it = ((HashMap) _mapSessions.clone()).keySet().iterator();
			}
			
			trans.addInfo("destory -> start to destroyEhrSessions, sessions.Size :" + _mapSessions.size());
			while (it.hasNext()) {
				EhrSessionBase session = _mapSessions.get(it.next());
				// broadCast is false, so cluster peers are not told. A session whose handler is
				// still executing is refused by destroyEhrSession and stays in the map.
				if (session != null)
					destroyEhrSession(session.getSessionId(), false);
			}

			trans.addInfo("destory -> call listeners for 'afterDestroy' size :" + _listAppListener.size());
			for (int i = 0; i < _listAppListener.size(); i++) {
				try {
					_listAppListener.get(i).afterDestroy(trans);
				} catch (Exception e) {
					trans.addError("EhrApplication afterDestroy error " + e.getMessage(), e);
				}
			}

			if (EhrBaseMonitorThread.getNullAbleInstance() != null)
				EhrBaseMonitorThread.getNullAbleInstance().stop(trans.getLog());

			_appServletExecReg.clear();

			// The counter thread is switched off, interrupted and set to null, so the next start
			// creates a fresh one.
			if (mec != null) {
				mec.off();
				mec.interrupt();
				mec = null;
			}

			logger.info("destroy: call cluster serviceStop ... bye, bye");
			try {
				// A failed cluster stop is logged as a warning and does not stop the rest of
				// teardown; once _instance is null, the no-argument getInstance throws.
				_groupMember.serviceStop();
			} catch (Exception e) {
				trans.addWarn("serviceStop failed :" + e.getMessage(), e);
			}
			_groupMember = null;
			trans.addInfo("EhrApplication.destroy: APPLICATION STOP done in " + (System.currentTimeMillis() - start));
			_instance = null;
		} finally {
			trans.stop();
		}
	}

	/**
	 * Synchronized on the application object. The user's existing async sessions are counted
	 * first: with a maximum of 3 and a count of 3, the request is refused. addEhrSession can still
	 * refuse it for the overall session limit.
	 */
	public synchronized EhrAsyncSession createEhrAsyncSession(EhrSessionBase session) throws EhrException, NumberFormatException, ConfigurationException {

		int maxAsyncSession = _ehrApplCfg.getIntValueFor(EhrApplicationCfg.INT_maxAsyncSession);
		int currentCntAsyncSession = getAsyncSessionCntForUsr(session.getUsr().getUserID());

		logger.info("createEhrAsyncSession: currentCntAsyncSession: " + currentCntAsyncSession + ", maxAsyncSession: " + maxAsyncSession);

		if (currentCntAsyncSession >= maxAsyncSession) {
			throw new EhrApplicationException(EhrExceptionCode.CONFIG, "maxAsyncSession per user (" + maxAsyncSession + ") exceeded");
		}

		EhrAsyncSession aSess = new EhrAsyncSession(session);

		addEhrSession(aSess);

		return aSess;
	}

	public void addEhrSession(EhrSessionBase session) throws EhrException {
		// Stores the session under its own id.
		addEhrSession(session.getSessionId(), session);
	}

	/**
	 * A null id is refused; if the config lookup fails, the limit falls back to 100.
	 */
	public void addEhrSession(String httpSessionId, EhrSessionBase session) throws EhrApplicationException {
		synchronized (_mapSessions) {
			if (httpSessionId == null)
				throw new EhrApplicationException(EhrExceptionCode.EHRAPPLICATION, "httpSessionId is null");

			int maxSession = 100;
			try {
				maxSession = _ehrApplCfg.getIntValueFor(EhrApplicationCfg.INT_maxSession);
			} catch (Exception ignore) {
				logger.error("addEhrSession: could not get cfg for key: maxSession", ignore);
			}

			int currentSessionCnt = _mapSessions.size();

			logger.debug("addEhrSession: maxSession: " + maxSession);
			logger.debug("addEhrSession: currentSessionCnt: " + currentSessionCnt);

			// The check is "greater than or equal", so the map holds at most maxSession entries.
			// With maxSession 100, size 99 still passes and the 100th session is stored, while
			// size 100 refuses the next one.
			if (currentSessionCnt >= maxSession) {
				String info = "MaxSession (" + maxSession + ") exceeded";
				logger.error("addEhrSession: " + info);
				throw new EhrApplicationException(EhrExceptionCode.MAXSESSIONCNT_EXCEEDED, info);
			}

			logger.debug("addEhrSession: ehrSessionId: " + session.getSessionId() + ", httpSessionId: " + httpSessionId);

			// put replaces any session already under this key. Because the size check comes first,
			// re-adding an existing key is still refused when the map is full, even though the map
			// would not grow.
			_mapSessions.put(httpSessionId, session);
		}
	}

	/**
	 * Removing a key that is not present changes nothing.
	 */
	void removeEhrSession(String sessionId) {
		synchronized (_mapSessions) {
			_mapSessions.remove(sessionId);
		}
	}

	/**
	 * The new key is added first, and that step can fail at the session limit, leaving the old key
	 * in place. The session's own id is never removed, so the session stays reachable under it.
	 */
	public void updateEhrSessionIndex(EhrSessionBase session, String oldIndex, String newIndex) throws EhrApplicationException {
		logger.info("updateEhrSessionIndex: adding EhrSession " + "("
				+ session.getSessionId() + ") with index '" + newIndex);
		addEhrSession(newIndex, session);
		if (session.getSessionId().equals(oldIndex))
			logger.info("updateEhrSessionIndex: and NOT removing oldIndex '" + oldIndex + "' since it's the original ehrSessionId");
		else {
			logger.info("updateEhrSessionIndex: and removing oldIndex '" + oldIndex + "'");
			removeEhrSession(oldIndex);
		}
	}

	public EhrSessionBase createEhrMultiServletSession(HttpSession httpSession, Transaction t) throws EhrException {
		// The whole lookup-or-create runs under the map lock, so two requests with the same HTTP
		// session id cannot both create a session.
		synchronized (_mapSessions) {
			String sessionId = httpSession.getId();
			String servletContextPath = httpSession.getServletContext().getContextPath();
			t.addInfo("EhrApplication.createEhrMultiServletSession: sessionId= " + sessionId + " for context '" + servletContextPath + "'");
			EhrSessionBase s = getEhrSession(sessionId);
			EhrMultiServletSession mSession = null;
			if (s == null) {
				t.addInfo("EhrApplication.createEhrMultiServletSession: session with Id '" + sessionId + "' is NEW --> create it");
				mSession = new EhrMultiServletSession(httpSession);
				addEhrSession(mSession);
			} else {
				if (s instanceof EhrMultiServletSession) {
					// An existing multi-servlet session is returned unchanged, and the new
					// httpSession is not attached to it.
					return s;
				}
				t.addWarn("EhrApplication.createEhrMultiServletSession: session with Id '" + sessionId + "' is NO EhrMultiSevletSession but a '" + s.getClass().getName() + "' - unable to add httpSession to existing session - overwrite OLD");
				// A session of another type is destroyed, and a new multi-servlet session is
				// added in its place.
				destroyEhrSession(sessionId, false);
				mSession = new EhrMultiServletSession(httpSession);
				addEhrSession(mSession);
			}
			return mSession;
		}
	}

	public boolean destroyEhrSession(String sessionId) {
		// By default the destruction is broadcast to the cluster and any WS-Trust token is
		// cancelled.
		return destroyEhrSession(sessionId, true);
	}

	public boolean destroyEhrSession(String sessionId, boolean broadCast) {
		return destroyEhrSession(sessionId, broadCast, true);
	}

	/**
	 * Returns true only when the session is actually destroyed. A missing key gives false. An
	 * already-destroyed session has its stale key removed and gives false. A running handler
	 * blocks destruction unless the running method is "JalriRoPluginHandler_logout". Only the
	 * given key is removed; other keys for the same session are cleaned up later by the
	 * already-destroyed branch.
	 */
	public boolean destroyEhrSession(String sessionId, boolean broadCast, boolean cancelWSTrust) {
		synchronized (_mapSessions) {
			EhrSessionBase session = _mapSessions.get(sessionId);
			if (session == null) {
				logger.error("destroyEhrSession: session (" + sessionId + ") not found --> nothing to do");
				return false;
			}
			if (session.isDestroyed()) {
				logger.info("destroyEhrSession: session (" + sessionId + ") related ehrSessionBase already destroyed");
				_mapSessions.remove(sessionId);
				return false;
			}
			logger.info("destroyEhrSession: session (" + sessionId + ") found --> destroy");
			SHandlerExecutionTracker tracker = session.getHandlerExecTracker();
			if (tracker.isExecutionInProgress() == true) {
				logger.info("destroyEhrSession: " + tracker.status());
				if (tracker.isMethodInProgress("JalriRoPluginHandler_logout")) {
					logger.info("destroyEhrSession: executionInProgress --> this is a logout --> destroy session");
				} else {
					logger.warn("destroyEhrSession: executionInProgress --> cancel destroy. Check SessionTimeout or check why execution takes too long");
					return false;
				}
			}

			session = _mapSessions.remove(sessionId);
			logger.info("destroyEhrSession: removed from session map");

			// A failure to cancel WS-Trust is only logged and printed; destruction continues.
			if (cancelWSTrust) {
				logger.info("destroyEhrSession: cancelWSTrust");
				EhrBaseUser user = session.getUsr();
				if (user != null && user.getWSTrustCancel() != null) {
					try {
						new WSTrustCancelService().cancelWSTrust(user.getWSTrustCancel());
						logger.info("destroyEhrSession: cancelWSTrust done");
					} catch (Exception e) {
						logger.info("destroyEhrSession: cancelWSTrust failure");
						e.printStackTrace();
					}
				}
			}
			// The broadcast runs while the map lock is held; a broadcast failure is logged, and
			// the local destroy still happens.
			if (broadCast) {
				logger.info("destroyEhrSession: now broadcasting sessionDestroy");
				try {
					((EhrBaseGroupHandler_Session) _groupMember.getHandler()).broadcastSessionDestroy(session);
				} catch (Exception e) {
					logger.error("destroyEhrSession: could not broadcast", e);
				}
			}
			session.destroy();
			logger.info("destroyEhrSession: destroyed");
			return true;
		}
	}

	/**
	 * A null id returns null without taking the lock.
	 */
	public EhrSessionBase getEhrSession(String id) {
		if (id == null)
			return null;
		EhrSessionBase session;
		synchronized (_mapSessions) {
			session = _mapSessions.get(id);
		}
		String className = "session does not exist";
		if (session != null) {
			className = session.getClass().getName();
		}
		// Reading a plain session through this method touches it, so each lookup updates its last
		// access.
		if (session != null && session instanceof EhrPlainSession) {
			((EhrPlainSession) session).touchSession();
		}
		return session;
	}

	/**
	 * Returns the live map rather than a copy.
	 */
	public HashMap<String, EhrSessionBase> getEhrSessions() {
		return _mapSessions;
	}

	/**
	 * Counts map values, so an async session stored under two keys is counted twice.
	 */
	public synchronized int getAsyncSessionCntForUsr(String userId) {
		int cnt = 0;
		synchronized (_mapSessions) {
			for (EhrSessionBase session : _mapSessions.values()) {
				if ((session instanceof EhrAsyncSession) && (session.getUsr().getUserID().equals(userId))) {
					cnt++;
				}
			}
		}
		return cnt;
	}

	/**
	 * Worked examples: "WARNING" sets WARNING; "LOUD" makes Level.parse throw, so the level stays
	 * INFO, as it does for a null or blank value. t may be null. The daemon-log flag is also
	 * reloaded from configuration and passed to the monitor thread if one is running.
	 */
	public void setLogLevel(String logLevel, Transaction t) throws ConfigurationException {

		Level newLogLevel = Level.INFO;

		Level oldLogLevel = LogFactory.getAuditLogger(_applicationName).getLevel();

		if (t != null)
			t.addInfo("EhrApplication.setLogLevel: oldLogLevel= " + oldLogLevel);

		if (logLevel != null && logLevel.trim().length() != 0) {
			try {
				newLogLevel = Level.parse(logLevel);
			} catch (IllegalArgumentException doNothing) {
				if (t != null)
					t.addWarn("EhrApplication.setLogLevel: given Loglevel '" + logLevel + "' unknown -> using INFO");
			}
		}

		LogFactory.getAuditLogger(_applicationName).setLevel(newLogLevel);

		if (t != null)
			t.addInfo("EhrApplication.setLogLevel: newLogLevel= " + LogFactory.getAuditLogger(_applicationName).getLevel());

		_writeDaemonLogs = _ehrApplCfg.getBooleanValueFor(EhrApplicationCfg.BOOL_writeDaemonLogs);
		if (EhrBaseMonitorThread.getNullAbleInstance() != null) {
			EhrBaseMonitorThread.getNullAbleInstance().setWriteDaemonLogs(_writeDaemonLogs);
		}
	}

	/**
	 * Replaces the configuration object, clears the AeDataMap cache and reapplies the log level
	 * before listeners run. Unlike destroy, an exception from one listener stops the remaining
	 * listeners and skips the counter update.
	 */
	public void reloadApplCfgs(Transaction t) throws Exception {
		_ehrApplCfg = EhrConfigManager.loadEhrApplicationCfg(_applicationName, t);
		AeDataMap.clearAeDataMap();

		String logLevel = _ehrApplCfg.getStringValueFor(EhrApplicationCfg.STR_logLevel);

		setLogLevel(logLevel, t);

		t.addInfo("EhrApplication.reloadApplCfgs: Calling " + _listAppListener.size() + " AppListener for 'afterReloadApplCfgs' ");

		for (int i = 0; i < _listAppListener.size(); i++) {
			EhrApplicationListener appListener = _listAppListener.get(i);
			t.addInfo("EhrApplication.reloadApplCfgs: calling on appListener: '" + appListener.getClass().getName() + "'");
			appListener.afterReloadApplCfgs(susi, t);
		}

		_controlMonitorExecutionCounter();
	}

	/**
	 * Always logs the number of code maps; each key is listed only when the transaction logs at
	 * finest level.
	 */
	private void _dumpCodeMaps(String msg, EhrCodeMapper _codeMapper, Transaction t) {
		StringBuffer sb = new StringBuffer();
		sb.append("EhrApplication._dumpCodeMaps: " + msg + " CodeMaps (" + _codeMapper.keySet().size() + ")\n");
		if (t.shouldLogFinest()) {
			for (String key : _codeMapper.keySet()) {
				sb.append(key + "\n");
			}
		}
		t.addInfo(sb.toString());

	}

	public static String getApplicationName() {
		return _applicationName;
	}

	public String getHostName() {
		return _hostName;
	}

	public String infoString() {
		return "EhrApplication '" + getApplicationName() + "' host '" + _hostName + "'";
	}

	public EhrApplicationCfg getEhrApplicationCfg() {
		return _ehrApplCfg;
	}

	public EhrBaseGroupMember getGroupMember() {
		return _groupMember;
	}

	public void addApplicationListener(EhrApplicationListener al) {
		// contains compares with equals, so an equal listener is not added twice.
		if (!_listAppListener.contains(al))
			_listAppListener.add(al);
		logger.info("addApplicationListener: act count of listeners :" + _listAppListener.size());
	}

	public void removeApplicationListener(EhrApplicationListener al) {
		_listAppListener.remove(al);
		logger.info("removeApplicationListener: act count of listeners :" + _listAppListener.size());
	}

	public void addServletExecuter(String action, EhrBasePluginServletExecuter exec) throws EhrException {
		// A later executer for an action that is already registered is silently ignored.
		synchronized (_appServletExecReg) {
			if (_appServletExecReg.getNullAbleExecuter(action) == null)
				_appServletExecReg.addExecuter(action, exec);
		}
	}

	public EhrBasePluginServletExecuter getServletExecuter(String action) throws EhrException {
		// Looks up through getExecuter, not the getNullAbleExecuter lookup used when adding.
		return _appServletExecReg.getExecuter(action);
	}

	public void checkProfileLicense(Profile p, String handlerName) throws EhrApplicationException {
		// Uses the license manager that the constructor built from the product name.
		licenseManager.checkLicensed(p, handlerName);
	}

	/**
	 * May be set only once; a second call throws, even when it passes the same setter.
	 */
	public void setUserSetter(EhrBaseUserSetter userSetter) throws EhrApplicationException {
		if (_userSetter != null)
			throw new EhrApplicationException(EhrExceptionCode.USER_SETTER, "UserSetter already set");
		_userSetter = userSetter;
	}

	/**
	 * Throws when no setter has been registered through setUserSetter.
	 */
	public EhrBaseUser setUserToSession(byte[] usrDto, EhrSessionBase session) throws EhrApplicationException {
		if (_userSetter != null) {
			return _userSetter.setUserToSession(usrDto, session);
		}
		throw new EhrApplicationException(EhrExceptionCode.USER_SETTER, "UserSetter not set");
	}

	/**
	 * Joins the text of each stack frame, each followed by a newline.
	 */
	private String _logStackTrace(StackTraceElement[] ste) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : ste) {
			sb.append(element.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

	public static String getLicenseProductName() {
		return _licenseProductName;
	}

	/**
	 * Looks up the "clientWse" object. When it is missing, a placeholder endpoint with an
	 * attribute explaining the gap is created, so wse4UrlOrKey always has something to wrap. The
	 * field is assigned here as well as through the caller.
	 */
	private WSE createWSEDefaultClient(ArchiveLogMessage log) throws CodeSystemException {
		wseDefaultClient = (WSE) susi.filter().findObject("clientWse", false);
		if (wseDefaultClient == null) {
			wseDefaultClient = new WSEImpl("http://No default 'clientWse' configured'");
			((WSEImpl) wseDefaultClient).setAttribute("key", "NO WSE with key 'clientWse' configured - create dummy wseDefaultClient");
			log.warn("NO 'clientWse' configured -create dummy wseDefaultClient");
		}
		return wseDefaultClient;
	}

	public WSE wse4UrlOrKey(String urlOrWseKey, ArchiveLogMessage log) throws CodeSystemException {
		if (susi == null)
			throw new CodeSystemException("SUSI config for EHRBase application '" + _applicationName
					+ "' not initialized - you need to add a CodeSystem/" + _applicationName + " to the spiritCfg/cs");

		if (urlOrWseKey.startsWith("http")) {
			log.addFine("wse4UrlOrKey - is URL '" + urlOrWseKey + "', try to get WSE from config via URL");
			WSE wse = susi.filter().wsEndoint4Url(urlOrWseKey);
			if (wse != null) {
				log.addInfo("wse4UrlOrKey - is URL '" + urlOrWseKey + "', return WSE from config :" + wse.cfgKey());
				return wse;
			} else {
				log.addInfo("wse4UrlOrKey - is URL '" + urlOrWseKey + "', return wrapped default 'clientWse' :" + wseDefaultClient.cfgKey());
				try {
					return new WSEWrapped(wseDefaultClient, urlOrWseKey);
				} catch (SException e) {
					log.warn("unable to create WSEWrapped with URL :" + urlOrWseKey + ", and default 'clientWse' :" + wseDefaultClient.cfgKey()
							+ " - ERROR " + e.toString());
					throw new CodeSystemException(e);
				}
			}
		}
		log.addFine("wse4UrlOrKey - is SUSI ConfigKey '" + urlOrWseKey + "', try to get WSE from config via ConfigKey");
		WSE wse = susi.filter().endpoints("Endpoints").filter().wsEndoint(urlOrWseKey);
		log.addInfo("wse4UrlOrKey - return configured WSE:" + wse.cfgKey());
		return wse;
	}

	public WSE getWSEDefaultClient() throws Exception {
		// Same guard as wse4UrlOrKey, but it throws a plain Exception instead.
		if (susi == null)
			throw new Exception("SUSI config for EHRBase application '" + _applicationName
					+ "' not initialized - you need to add a CodeSystem/" + _applicationName + " to the spiritCfg/cs");
		return wseDefaultClient;
	}

	public SusiCfg susiCfg() throws CodeSystemException {
		if (susi == null)
			throw new CodeSystemException("SUSI config for EHRBase application '" + _applicationName
					+ "' not initialized - you need to add a CodeSystem/" + _applicationName + " to the spiritCfg/cs");
		return susi;
	}

	/**
	 * The host name and SUSI come first, using applName directly, because _applicationName is
	 * assigned only afterwards. The master configuration is initialised before the application
	 * configuration is loaded, and setLogLevel must come last because it reads _ehrApplCfg.
	 */
	private EhrApplication(String applName, String groupCfgPrefix, String licenseProductName, Transaction t) throws Exception,
			UnknownHostException, ClassNotFoundException {
		super();

		_hostName = InetAddress.getLocalHost().getHostName();

		logger.info("EhrApplication: applName= " + applName + ", groupCfgPrefix= " + groupCfgPrefix + ", licenseProductName= "
				+ licenseProductName);

		t.addInfo("EhrApplication: applName= " + applName + ", groupCfgPrefix= " + groupCfgPrefix + ", licenseProductName= " + licenseProductName);

		initSusi(applName, t);

		_applicationName = applName;
		_licenseProductName = licenseProductName;
		licenseManager = new EhrBaseLicenseManager(Product.valueOf(licenseProductName), t);

		// Load application configurations.
		EhrConfigManager.initMASTERApplicationConfiguration(_applicationName, t);

		_ehrApplCfg = EhrConfigManager.loadEhrApplicationCfg(_applicationName, t);
		String logLevel = _ehrApplCfg.getStringValueFor(EhrApplicationCfg.STR_logLevel);
		setLogLevel(logLevel, t);
	}

	/**
	 * Called only from main; it leaves every field at its default and skips configuration,
	 * licensing and threads.
	 */
	private EhrApplication() {
	}

	/**
	 * Checks endpoint resolution by hand: it runs initSusi on a bare instance, prints the config
	 * and the endpoints found for a key, a URL and another key, then opens a client-SSL connection
	 * and prints the HTTP status. Any throwable from the connection is printed.
	 */
	public static void main(String[] args) throws Exception {
		EhrApplication app = new EhrApplication();
		app.initSusi("SpiritEhrPortal", new Transaction(new Action("test"), "test", "SpiritEhrPortal"));
		System.out.println(app.susiCfg());
		System.out.println(app.wse4UrlOrKey("clientWse", new ArchiveLogMessage(new STLSoapSysOut())));
		System.out.println(app.wse4UrlOrKey("http://testWseUrl", new ArchiveLogMessage(new STLSoapSysOut())));
		WSE wse = app.wse4UrlOrKey("KBS_WSE", new ArchiveLogMessage(new STLSoapSysOut()));
		wse.sslConfig(SSLConfigType.Client);
		try {
			HttpURLConnection uc = (HttpURLConnection) new URLConnectionSetup().setup(wse, new STLSysOut(), null).openConnection();
			uc.connect();
			System.out.println(uc.getResponseCode() + " / " + uc.getResponseMessage());
			uc.disconnect();
			System.out.println("done");
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
