/*
 * IBM i stand-in (stubs/ibmi), own code: the server side of an AS400 object in JTOpen's proxy mode.
 * It takes the place of JTOpen's class of this name on the ProxyServer's classpath. Sign-on is checked
 * against the stand-in's user list; every connection gets its own job (library list, QTEMP, job log).
 */
package com.ibm.as400.access;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.Locale;

class AS400ImplRemote implements AS400Impl {

	private String systemName = "localhost";
	private String userId = "";
	private byte[] proxySeed;
	private byte[] remoteSeed;
	private boolean signedOn;
	private StandinHost.Job job;
	private int bidiStringType;

	StandinHost.Job job() {
		if (job == null) {
			throw new ExtendedIllegalStateException("signon", ExtendedIllegalStateException.PROPERTY_NOT_SET);
		}
		return job;
	}

	String getUserId() {
		return userId;
	}

	public int getCcsid() {
		return StandinHost.CCSID;
	}

	int getVRM() {
		// A fixed release level is answered for every caller, where JTOpen reports the level of
		// the server it signed on to.
		return 0x00070500;
	}

	public String getSystemName() {
		return systemName;
	}

	@Override
	public void setState(SSLOptions useSSLConnection, boolean canUseNativeOptimization, boolean threadUsed,
			int ccsid, String nlv, SocketProperties socketProperties, String ddmRDB, boolean mustUseNetSockets,
			boolean mustUseSuppliedProfile, boolean mustAddLanguageLibrary) {
		// nothing to keep: the stand-in has one code page and no sockets of its own
	}

	@Override
	public byte[] exchangeSeed(byte[] seed) {
		proxySeed = seed;
		remoteSeed = new byte[7];
		CredentialVault.rng.nextBytes(remoteSeed);
		return remoteSeed;
	}

	@Override
	public SignonInfo signon(String systemName, boolean systemNameLocal, String userId, CredentialVault vault,
			String gssName) throws AS400SecurityException, IOException {
		this.systemName = systemName;
		String user = userId == null ? "" : userId.trim().toUpperCase(Locale.ROOT);
		String password = new String(BinaryConverter.byteArrayToCharArray(vault.decode(proxySeed, remoteSeed)));
		proxySeed = null;
		remoteSeed = null;
		String expected = StandinHost.get().password(user);
		if (expected == null) {
			throw new AS400SecurityException(AS400SecurityException.USERID_UNKNOWN);
		}
		if (!expected.equals(password)) {
			throw new AS400SecurityException(AS400SecurityException.PASSWORD_INCORRECT);
		}
		this.userId = user;
		if (job == null) {
			job = StandinHost.get().startJob(user);
		}
		signedOn = true;
		SignonInfo info = new SignonInfo(getVRM());
		GregorianCalendar now = new GregorianCalendar();
		info.currentSignonDate = now;
		info.lastSignonDate = now;
		info.serverCCSID = StandinHost.CCSID;
		info.userId = user;
		return info;
	}

	@Override
	public SignonInfo signon(String systemName, boolean systemNameLocal, String userId, CredentialVault vault,
			String gssName, char[] additionalAuthenticationFactor) throws AS400SecurityException, IOException {
		return signon(systemName, systemNameLocal, userId, vault, gssName);
	}

	@Override
	public void connect(int service, int overridePort, boolean skipSignonServer) throws AS400SecurityException, IOException {
		if (!signedOn) {
			throw new AS400SecurityException(AS400SecurityException.PASSWORD_NOT_SET);
		}
	}

	@Override
	public void connect(int service) throws AS400SecurityException, IOException {
		connect(service, -1, false);
	}

	@Override
	public void disconnect(int service) {
		// services share the one job; it ends with the proxy connection
	}

	void disconnectAllServices() {
		if (job != null) {
			StandinHost.get().endJob(job);
			job = null;
		}
		signedOn = false;
	}

	@Override
	public boolean isConnected(int service) {
		return signedOn;
	}

	@Override
	public boolean isConnectionAlive() {
		return signedOn;
	}

	@Override
	public boolean isConnectionAlive(int service) {
		return signedOn;
	}

	@Override
	public String[] getJobs(int service) {
		return signedOn ? new String[] { job.number + "/" + job.user + "/" + job.name } : new String[0];
	}

	@Override
	public int getServicePort(String systemName, int service) {
		// Every service reports the port mapper and setServicePort keeps nothing, where JTOpen
		// returns a port that was set for the service.
		return AS400.USE_PORT_MAPPER;
	}

	@Override
	public void setServicePort(String systemName, int service, int port) {
	}

	@Override
	public void setServicePortsToDefault(String systemName) {
	}

	@Override
	public void setBidiStringType(int bidiStringType) {
		this.bidiStringType = bidiStringType;
	}

	@Override
	public int getBidiStringType() {
		return bidiStringType;
	}

	@Override
	public void setVRM(int v, int r, int m) {
	}

	@Override
	public void setAdditionalAuthenticationFactor(char[] factor) {
	}

	/**
	 * Listeners are dropped here, so no connection events ever reach them, unlike JTOpen.
	 */
	@Override
	public void addConnectionListener(ConnectionListener listener) {
	}

	@Override
	public void removeConnectionListener(ConnectionListener listener) {
	}

	@Override
	public String ccsidToEncoding(int ccsid) {
		// The CCSID is ignored and Cp037 always comes back, where JTOpen maps each CCSID to its
		// own encoding.
		return "Cp037";
	}

	@Override
	public void newConverter(int ccsid) {
	}

	// ---- not served by the stand-in -----------------------------------------------------------

	@Override
	public SignonInfo changePassword(String systemName, boolean systemNameLocal, String userId, byte[] oldBytes,
			byte[] newBytes) throws AS400SecurityException {
		// Password changes are refused here with PASSWORD_NOT_SET, where JTOpen changes the
		// password on the host.
		throw new AS400SecurityException(AS400SecurityException.PASSWORD_NOT_SET);
	}

	@Override
	public SignonInfo changePassword(String systemName, boolean systemNameLocal, String userId, byte[] oldBytes,
			byte[] newBytes, char[] additionalAuthenticationFactor) throws AS400SecurityException {
		throw new AS400SecurityException(AS400SecurityException.PASSWORD_NOT_SET);
	}

	@Override
	public void generateProfileToken(com.ibm.as400.security.auth.ProfileTokenCredential profileToken, String userIdentity) {
		throw new UnsupportedOperationException("generateProfileToken");
	}

	@Override
	public void generateProfileToken(com.ibm.as400.security.auth.ProfileTokenCredential profileToken, String userId,
			CredentialVault vault, char[] additionalAuthenticationFactor, String gssName) {
		throw new UnsupportedOperationException("generateProfileToken");
	}

	@Override
	public void setGSSCredential(org.ietf.jgss.GSSCredential gssCredential) {
		throw new UnsupportedOperationException("setGSSCredential");
	}

	@Override
	public SignonInfo setState(AS400Impl impl, CredentialVault credVault) {
		throw new UnsupportedOperationException("setState");
	}

	@Override
	public SignonInfo skipSignon(String systemName, boolean systemNameLocal, String userId, CredentialVault vault,
			String gssName) {
		throw new UnsupportedOperationException("skipSignon");
	}
}
