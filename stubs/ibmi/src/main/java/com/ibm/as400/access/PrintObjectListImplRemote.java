/*
 * IBM i stand-in (stubs/ibmi), own code: the server side of JTOpen's PrintObjectList in proxy mode, for spooled file
 * lists (SpooledFileList) only. The spooled files are those of the stand-in's jobs, kept in DATA/jobs.properties as
 * splf.JOBNUMBER.N=NAME|LIBRARY/OUTQ|STATUS|PAGES; the user filter is honoured. Each entry comes back with its id
 * (name, number, job) and the attributes a list shows, so the client reads them without further host calls.
 */
package com.ibm.as400.access;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class PrintObjectListImplRemote implements PrintObjectListImpl {

	private final List<NPCPIDSplF> ids = new ArrayList<>();
	private final List<NPCPAttribute> attrs = new ArrayList<>();
	private NPCPSelection selection;
	private int type;

	public void setSystem(AS400Impl system) {
	}

	public void setPrintObjectListAttrs(NPCPAttributeIDList attrIDs, NPCPID idFilter, NPCPSelection selection, int type) {
		this.selection = selection;
		this.type = type;
	}

	public void setFilter(String filterType, String filter) {
	}

	public void setIDCodePointFilter(NPCPID cpID) {
	}

	public void setAttributesToRetrieve(int[] attributes) {
	}

	public void resetAttributesToRetrieve() {
	}

	public void resetFilter() {
	}

	public void setCache(boolean cache) {
	}

	public void addPrintObjectListListener(PrintObjectListListener listener) {
	}

	public void removePrintObjectListListener(PrintObjectListListener listener) {
	}

	/**
	 * The whole list is built before this returns. In JTOpen the list fills in the background and
	 * tells its listeners, which are ignored here.
	 */
	public void openAsynchronously() {
		openSynchronously();
	}

	public synchronized void openSynchronously() {
		ids.clear();
		attrs.clear();
		if (type != NPConstants.SPOOLED_FILE) {
			return;
		}
		// Only the user in the selection filters the list. The other selection fields and
		// setFilter values are ignored.
		String user = selection instanceof NPCPSelSplF ? ((NPCPSelSplF) selection).getUser() : "";
		StandinHost host = StandinHost.get();
		SimpleDateFormat date = new SimpleDateFormat("1yyMMdd");
		SimpleDateFormat time = new SimpleDateFormat("HHmmss");
		for (StandinHost.Job job : host.jobs) {
			if (!user.isEmpty() && !user.equals("*ALL") && !user.equals("*CURRENT") && !user.equalsIgnoreCase(job.user)) {
				continue;
			}
			for (int n = 1; host.jobData.containsKey("splf." + job.number + "." + n); n++) {
				String[] f = host.jobData.getProperty("splf." + job.number + "." + n).split("\\|");
				String[] q = f[1].split("/");
				ids.add(new NPCPIDSplF(f[0], n, job.name, job.user, job.number));
				NPCPAttribute a = new NPCPAttribute();
				a.setAttrValue(PrintObject.ATTR_SPOOLFILE, f[0]);
				a.setAttrValue(PrintObject.ATTR_SPLFNUM, n);
				a.setAttrValue(PrintObject.ATTR_JOBNAME, job.name);
				a.setAttrValue(PrintObject.ATTR_JOBUSER, job.user);
				a.setAttrValue(PrintObject.ATTR_JOBNUMBER, job.number);
				a.setAttrValue(PrintObject.ATTR_OUTPUT_QUEUE, "/QSYS.LIB/" + q[0] + ".LIB/" + q[1] + ".OUTQ");
				a.setAttrValue(PrintObject.ATTR_SPLFSTATUS, f[2]);
				a.setAttrValue(PrintObject.ATTR_PAGES, Integer.parseInt(f[3]));
				a.setAttrValue(PrintObject.ATTR_DATE, date.format(job.started));
				a.setAttrValue(PrintObject.ATTR_TIME, time.format(job.started));
				attrs.add(a);
			}
		}
	}

	public boolean isCompleted() {
		return true;
	}

	public synchronized int size() {
		return ids.size();
	}

	public void waitForItem(int index) {
	}

	public void waitForListToComplete() {
	}

	public synchronized NPCPID getNPCPID(int index) {
		return ids.get(index);
	}

	public synchronized NPCPAttribute getNPCPAttribute(int index) {
		return attrs.get(index);
	}

	public synchronized void close() {
		ids.clear();
		attrs.clear();
	}
}
