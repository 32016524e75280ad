/*
 * Caches parsed include data, keyed by connection, source path and include path, both in a map and
 * as XStream XML files under the bundle's state location. getIncludeData looks in memory first and
 * falls back to loadIncludeData. loadIncludeData reads the XML and passes the object to
 * addIncludeData. addIncludeData builds a syntax tree when none is set, stores the entry, sends an
 * "added" event through EventAdmin and writes the file. setIncludeDataExpired drops both copies,
 * and activate must run before any call that resolves a file, because getIncludeFile starts every
 * path from bundleStateLocation.
 */
package synetia.ui.editor.include;

import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import synetia.ast.rpg.ASTBuilder;
import synetia.common.debug.Debug;
import synetia.common.text.RpgSyntaxTypeChecker;
import synetia.extra.xstream.XStream;
import synetia.notifications.Notifier;
import synetia.ui.editor.debug.Option;
import synetia.ui.editor.rpg.ast.Parser;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.BundleContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class IncludeService implements IIncludeService {
    
	
	/**
	 * Set and cleared by the bind and unbind methods; addIncludeData calls sendEvent on it
	 * directly, so it must be bound whenever an include is added.
	 */
	private EventAdmin eventAdmin;    

        
	/**
	 * Null until activate runs; getIncludeFile depends on it.
	 */
	private IPath bundleStateLocation;
	
	/**
	 * include data in memory, keyed by connection, source path and include path
	 */
	private HashMap<IncludeMapKey, IncludeData> includeMap = new HashMap<IncludeMapKey, IncludeData>();
	
	/**
	 * logger
	 */
	private Debug logger = Debug.getInstance();

    /**
     * @param eventAdmin
     *            the eventAdmin to set
     */
    public void bindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = eventAdmin;
    }

    /**
     * @param eventAdmin
     *            the eventAdmin to unset
     */
    public void unbindEventAdmin(EventAdmin eventAdmin) {
        this.eventAdmin = null;
    }

	
	public void activate(BundleContext bundleContext) {
		this.bundleStateLocation = Platform.getStateLocation(bundleContext.getBundle());
	}
	
	/**
	 * Returns the include file for the given source path or the combined include path.
	 * @param connectionName The name of the connection.
	 * @param sourcePath The source path.
	 * @param includePath The path to the include file.
	 * @return The file which belongs to the include.
	 */
	private File getIncludeFile(String connectionName, String sourcePath, String includePath) {
		IPath path = null;
		// Example: on connection "X", a source "A/B" that is its own include maps to
		// includes/X/A/B, while include "C/D" of that source maps to includes/X/A/B.source/C/D.
		if(sourcePath.equals(includePath)) {
			path = bundleStateLocation.append("includes").append(connectionName).append(includePath); //$NON-NLS-1$
		} else {
			path = bundleStateLocation.append("includes").append(connectionName).append(sourcePath+".source").append(includePath); //$NON-NLS-1$
		}
		return path.toFile();
	}

	public boolean containsInclude(String connectionName, String sourcePath, String includePath) {
		File includeFile = getIncludeFile(connectionName, sourcePath, includePath);
		// Disk is checked first, so an include persisted in an earlier session counts even before
		// it has been loaded into memory.
		if(includeFile.exists()) {
			return true;
		}
		return includeMap.containsKey(new IncludeMapKey(connectionName, sourcePath, includePath));
	}
	
	public IncludeData getIncludeData(String connectionName, String sourcePath, String includePath) {
		logger.debug(Option.loading, "Getting include data for "+includePath); //$NON-NLS-1$
		IncludeMapKey includeMapKey = new IncludeMapKey(connectionName, sourcePath, includePath);
		// Loads lazily; the result is null when neither memory nor disk holds the include, or when
		// loading failed.
		if(!includeMap.containsKey(includeMapKey)) {
			loadIncludeData(connectionName, sourcePath, includePath);
		}
		return includeMap.get(includeMapKey);
	}
	
	private void loadIncludeData(String connectionName, String sourcePath, String includePath) {
		File includeFile = getIncludeFile(connectionName, sourcePath, includePath);
		// Nothing to load, so getIncludeData returns null.
		if(!includeFile.exists()) {
			return;
		}
		try {
			// Reads with the platform default charset, the same default FileWriter uses when
			// addIncludeData writes the file.
			String xml = Files.readString(includeFile.toPath(), Charset.defaultCharset());
			XStream xstream = new XStream(new StaxDriver());
			// Uses this bundle's class loader so the deserialized classes resolve from this
			// bundle.
			xstream.setClassLoader(getClass().getClassLoader());
			IncludeData include = (IncludeData)xstream.fromXML(xml);
			// Going through addIncludeData means a load also fires the added event and rewrites
			// the file. The entry is keyed by the include's own connection and unqualified path,
			// so getIncludeData finds it only when those equal its arguments.
			addIncludeData(sourcePath, include);
		} catch(Exception e) {
			String message = MessageFormat.format("Could not load included data from {0}.", includePath); //$NON-NLS-1$
			logger.error(message, e);
			// A failure is logged and shown as a warning, and no entry is stored.
			Notifier.warn("Copy Members not found", message);
		}
	}
	
	public void setIncludeDataExpired(String connectionName, String sourcePath, String includePath) {
		logger.debug(Option.editors, "Expire include "+includePath); //$NON-NLS-1$
		// Removes the memory copy and the file, so containsInclude reports false afterwards; the
		// boolean result of delete is not checked.
		includeMap.remove(new IncludeMapKey(connectionName, sourcePath, includePath));
		File includeFile = getIncludeFile(connectionName, sourcePath, includePath);
		includeFile.delete();
	}
	
	public void addIncludeData(String sourcePath, IncludeData include) {
		logger.debug(Option.editors, "Add include "+include.getQualifiedIncludePath()); //$NON-NLS-1$
		// Null data means no entry, no event and no file.
		if(include.getData() == null) {
			// do not add empty data as include
			return;
		}
		// create tree for include and place it in cache
		try {
			// An AST that is already set is kept; otherwise fully free-format source is parsed by
			// Parser and any other source by ASTBuilder.
			if(include.getAst() == null) {
				if(RpgSyntaxTypeChecker.isFullFree(include.getData())) {
					include.setAst(new Parser().parse(include.getData()));
				} else {
					include.setAst(ASTBuilder.buildAST(include.getData()));
				}
			}
		} catch(Exception e) {
			// A failed parse is only logged, so the include is still cached, announced and
			// written, with its AST left null.
			logger.error("Could not build AST for "+include.getQualifiedIncludePath(), e); //$NON-NLS-1$
		}
		// Replaces any earlier entry that has the same key.
		includeMap.put(new IncludeMapKey(include.getConnectionName(), sourcePath, include.getUnqualifiedIncludePath()), include);
		// fire include added event
		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("connection", include.getConnectionName()); //$NON-NLS-1$
		eventData.put("path", include.getUnqualifiedIncludePath()); //$NON-NLS-1$
		eventData.put("qualifiedPath", include.getQualifiedIncludePath()); //$NON-NLS-1$
		eventData.put("sourcePath", sourcePath); //$NON-NLS-1$

		// EventAdmin.sendEvent delivers synchronously, so handlers run before the file is written;
		// subscribers read the keys connection, path, qualifiedPath and sourcePath.
		eventAdmin.sendEvent(new Event("synetia/ui/editor/include/added", eventData)); //$NON-NLS-1$
		// serialize include data
		File includeFile = getIncludeFile(include.getConnectionName(), sourcePath, include.getUnqualifiedIncludePath());
		// Creates the nested folders that getIncludeFile's path needs.
		includeFile.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(includeFile)) {
			XStream xstream = new XStream(new StaxDriver());
			xstream.setClassLoader(getClass().getClassLoader());
			xstream.toXML(include, out);
		} catch(Exception e) {
			// A write failure is only logged, and the in-memory entry stays.
			logger.error("Could not persist include data to "+includeFile.getAbsolutePath(), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Map key: two keys are equal only for the same outer service instance and equal connection,
	 * source and include paths, where null matches null.
	 */
	class IncludeMapKey {
		
		final String connectionName;
		
		final String sourcePath;
		
		final String includePath;
		
		public IncludeMapKey(String connectionName, String sourcePath, String includePath) {
			this.connectionName = connectionName;
			this.sourcePath = sourcePath;
			this.includePath = includePath;
		}

		@Override
		public int hashCode() {
			// Hashes the same four parts that equals compares, so equal keys get equal hashes.
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((connectionName == null) ? 0 : connectionName.hashCode());
			result = prime * result + ((includePath == null) ? 0 : includePath.hashCode());
			result = prime * result + ((sourcePath == null) ? 0 : sourcePath.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if(this == obj)
				return true;
			if(obj == null)
				return false;
			if(getClass() != obj.getClass())
				return false;
			IncludeMapKey other = (IncludeMapKey)obj;
			if(!getOuterType().equals(other.getOuterType()))
				return false;
			if(connectionName == null) {
				if(other.connectionName != null)
					return false;
			} else
				if(!connectionName.equals(other.connectionName))
					return false;
			if(includePath == null) {
				if(other.includePath != null)
					return false;
			} else if(!includePath.equals(other.includePath))
				return false;
			if(sourcePath == null) {
				if(other.sourcePath != null)
					return false;
			} else if(!sourcePath.equals(other.sourcePath))
				return false;
			return true;
		}		

		@Override
		public String toString() {
			// Prints only the include path, so keys that differ in connection or source print the
			// same.
			return includePath;
		}

		private IncludeService getOuterType() {
			return IncludeService.this;
		}
		
	}

}
