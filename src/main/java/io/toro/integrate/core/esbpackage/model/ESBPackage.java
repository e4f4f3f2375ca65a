/*
 * Models an integration package that JAXB and XStream read from and write to XML, and manages the
 * package's runtime resources. Configuration such as identity, flags, dependencies, service lists
 * and endpoints is kept as plain bean properties. Runtime state such as status, servlet context,
 * Spring context and class loaders is left out of XStream output. A read/write lock guards the
 * servlet context, the supplied class loader and a wrapped loader. Setting either of the first two
 * discards the wrapped loader, and getClassLoader rebuilds it on next use, registering Groovy
 * extension modules when a lib directory exists. File lookups resolve under getHome, and
 * properties load lazily and reload when the global package prefix changes.
 */
package io.toro.integrate.core.esbpackage.model;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.MetaMethod;

import io.toro.integrate.StringMethods;
import io.toro.integrate.core.classloader.ESBPackageClassLoader;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.http.ESBHTTPConstants;
import io.toro.integrate.core.ipackage.Package.Status;
import io.toro.integrate.core.util.BeanDefinitionRegistries;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.FileUtils;
import io.toro.integrate.core.util.PropertiesManager;
import io.toro.integrate.core.util.TOROProperties;
import io.toro.integrate.core.xml.xstream.ExplicitListConverter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.io.FilenameUtils;
import org.codehaus.groovy.reflection.CachedClass;
import org.codehaus.groovy.runtime.m12n.ExtensionModule;
import org.codehaus.groovy.runtime.metaclass.MetaClassRegistryImpl;
import org.codehaus.groovy.util.FastArray;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.util.CollectionUtils;

/**
 * With XmlAccessType.NONE, JAXB binds only the annotated members listed in propOrder. XStream uses
 * its own aliases and omit markers, so the two XML forms differ: name and status appear only in
 * JAXB output, and springContextFiles and solrCores appear only in XStream output.
 */
@XmlRootElement
@XStreamAlias("esb-package")
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(propOrder = { 
		"id",
		"name", 
		"status",
		"contextPath", 
		"credentialsPage",
		"version",
		"enabled", 
		"readOnly", 
		"autoStart", 
		"dependsOnPackages", 
		"startupServices",
		"shutdownServices",
		"jmsDestinations", 
		"endpoints" })
public class ESBPackage implements io.toro.integrate.core.ipackage.Package {
	// File name of the main properties file under conf, and the suffix of the prefixed variant
	// that getProperties builds.
	@XStreamOmitField
	public static final String DEFAULT_PACKAGE_PROPERTIES_FILE_NAME = "package.properties";
	@XStreamOmitField
	protected final static ESBLogger logger = new ESBLogger(ESBPackage.class);

	// Names that isSystemPackage treats as system packages; the static block below makes the list
	// unmodifiable after adding "core".
	private static final List<String> SYSTEM_PACKAGE;
	// Directory name under a package home that holds its code. getCodeHome uses it, and so does
	// the loader for each dependency's code path.
	public static final String DIR_CODE = "code";

	// Fair lock guarding servletContext, classLoader and wrappedClassLoader. Methods here take it
	// reentrantly, for example getClassLoader holds the write lock while it calls
	// getParentClassLoader, which takes the read lock.
	@XStreamOmitField 
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock(true);

	// Holds the loaded package properties; null until the first getProperties call, and replaced
	// whenever the package prefix changes.
	@XStreamOmitField
	private final transient AtomicReference<TOROProperties> properties = new AtomicReference<>();

	static {
		List<String> packages = new ArrayList<String>();
		packages.add("core");

		SYSTEM_PACKAGE = Collections.unmodifiableList(packages);
	}

	public ESBPackage() {
	}


	// Copies configuration and runtime references from another package. The list getters already
	// return copies, and each is wrapped again in a new LinkedList so the two packages never share
	// a list. The extension-method map, servlet context and Spring context are shared by
	// reference.
	public ESBPackage(ESBPackage esbPackage) {
		this.name = esbPackage.getName();
		this.contextPath = esbPackage.getContextPath();
		this.docPage = esbPackage.getDocPage();
		this.id = esbPackage.getId();
		this.version = esbPackage.getVersion();
		this.enabled = esbPackage.isEnabled();
		this.autoStart = esbPackage.isAutoStart();
		this.dependsOnPackages = new LinkedList<>(esbPackage.getDependsOnPackages());
		this.startupServices = new LinkedList<>(esbPackage.getStartupServices());
		this.shutdownServices = new LinkedList<>(esbPackage.getShutdownServices());
		this.jmsDestinations = new LinkedList<>(esbPackage.getJmsDestinations());
		this.springContextFiles = new LinkedList<>(esbPackage.getSpringContextFiles());
		this.endpoints = new LinkedList<>(esbPackage.getEndpoints()); 
		this.solrCores = new LinkedList<>(esbPackage.getSolrCores());
		this.servletContext = esbPackage.getServletContext();
		this.springContext = esbPackage.getSpringContext();
		this.status = esbPackage.getStatus();
		this.startupError = esbPackage.getStartupError();
		this.credentialsPage = esbPackage.getCredentialsPage();
		this.extensionModuleMethods = esbPackage.getExtensionModuleMethods();
	}

	// Exact, case-sensitive membership test, so only the name "core" returns true.
	public static boolean isSystemPackage(String name) {
		return SYSTEM_PACKAGE.contains(name);
	}

	public boolean isSystemPackage() {
		return isSystemPackage(this.name);
	}

	// Omitted from XStream XML but bound by JAXB; validation requires 1 to 50 characters.
	@NotNull
	@XmlElement
	@XStreamOmitField
	@Size(min = 1, max = 50)
	private String name;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	@XStreamAsAttribute
	@XStreamAlias("context-path")
	private String contextPath;

	@NotNull
	@XmlElement
	@XStreamAsAttribute
	@Size(min = 1, max = 255)
	private String id;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	// Defaults to "1.0" when the XML gives no version.
	@NotNull
	@XmlElement
	@XStreamAsAttribute
	@XStreamAlias("version")
	@Size(min = 1, max = 255)
	private String version = "1.0";

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement
	@XStreamAsAttribute
	@XStreamAlias("documentation-page")
	private URI docPage;

	public URI getDocPage() {
		return this.docPage;
	}

	// Normalizes an empty URI to null, so callers only need a null check to know whether a
	// documentation page is set.
	public void setDocPage(URI docPage) {
		if (docPage == null || docPage.toString().isEmpty()) {
			this.docPage = null;
		} else {
			this.docPage = docPage;
		}
	}

	public String getContextPath() {
		if(contextPath.matches("https?://.*")) {
			return "/".concat(getName());
		}
		return this.contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	@XmlElement
	@XStreamAsAttribute
	@XStreamAlias("credentials-page")
	private URI credentialsPage;

	public URI getCredentialsPage() {
		return this.credentialsPage;
	}

	// Same normalization as setDocPage: an empty URI is stored as null.
	public void setCredentialsPage(URI credentialsPage) {
		if (credentialsPage == null || credentialsPage.toString().isEmpty()) {
			this.credentialsPage = null;
		} else {
			this.credentialsPage = credentialsPage;
		}
	}

	// Packages are enabled and auto-started unless the XML sets these flags to false.
	@XmlElement
	@XStreamAsAttribute
	private boolean enabled = true;

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@XmlElement
	@XStreamAsAttribute
	private boolean readOnly = false;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@XmlElement
	@XStreamAsAttribute
	private boolean autoStart = true;

	public boolean isAutoStart() {
		return this.autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	@XmlElement(name = "dependsOn")
	@XStreamAlias("depends-on-packages")
	@XStreamConverter(value = ExplicitListConverter.class, strings = "package-name")
	private LinkedList<String> dependsOnPackages = new LinkedList<>();

	// Returns a copy, so callers that change the result do not change the package; the setter
	// below stores the given list itself.
	public List<String> getDependsOnPackages() {
		return new LinkedList<String>(dependsOnPackages);
	}

	public void setDependsOnPackages(LinkedList<String> dependsOnPackages) {
		this.dependsOnPackages = dependsOnPackages;
	}

	@XStreamAlias("startup-services")
	@XmlElement(name = "startupServices")
	@XStreamConverter(value = ExplicitListConverter.class, strings = "startup-service")
	private LinkedList<String> startupServices = new LinkedList<String>();

	public List<String> getStartupServices() {
		return new LinkedList<String>(startupServices);
	}

	public void setStartupServices(LinkedList<String> startupServices) {
		this.startupServices = startupServices;
	}

	@XStreamAlias("shutdown-services")
	@XmlElement(name = "shutdownServices")
	@XStreamConverter(value = ExplicitListConverter.class, strings = "shutdown-service")
	private LinkedList<String> shutdownServices = new LinkedList<String>();

	public List<String> getShutdownServices() {
		return new LinkedList<String>(shutdownServices);
	}

	public void setShutdownServices(LinkedList<String> shutdownServices) {
		this.shutdownServices = shutdownServices;
	}

	@XStreamAlias("jms-destinations")
	@XmlElement(name = "jmsDestinations")
	private LinkedList<JMSDestination> jmsDestinations = new LinkedList<JMSDestination>();

	public List<JMSDestination> getJmsDestinations() {
		return new LinkedList<JMSDestination>(this.jmsDestinations);
	}

	public void setJmsDestinations(LinkedList<JMSDestination> jmsQueues) {
		this.jmsDestinations = jmsQueues;
	}

	// Bound only by XStream. ESBPackageXmlApplicationContext reads these names to build its config
	// locations.
	@XStreamAlias("spring-contexts")
	@XStreamConverter(value = ExplicitListConverter.class, strings = "context-file")
	private LinkedList<String> springContextFiles = new LinkedList<>();

	public List<String> getSpringContextFiles() {
		return new LinkedList<String>(springContextFiles);
	}

	public void setSpringContextFiles(LinkedList<String> springContextFiles) {
		this.springContextFiles = springContextFiles;
	}

	@XStreamAlias("endpoints")
	@XmlElement(name = "endpoints")
	private LinkedList<Endpoint> endpoints = new LinkedList<>();

	// Unlike the other list getters, this returns the live list, so addEndpoint and deleteEndpoint
	// change the package directly. A null or empty list is replaced with a new one, and each
	// endpoint's package back-reference is set on every call.
	public List<Endpoint> getEndpoints() {
		if (CollectionUtils.isEmpty(endpoints)) {
			endpoints = new LinkedList<Endpoint>();
		}
		for (Endpoint ep : endpoints) {
			ep.setPackage(this);
		}
		return endpoints;
	}

	public void setEndpoints(LinkedList<Endpoint> endpoints) {
		this.endpoints = endpoints;
	}

	public void addEndpoint(Endpoint endpoint) {
		getEndpoints().add(endpoint);
	}

	// Returns null for an empty name or when no endpoint's name matches exactly.
	public Endpoint getEndpoint(String name) {
		if (StringMethods.isEmpty(name)) return null;
		for(Endpoint ep: getEndpoints()) {
			if(name.equals(ep.getName())) {
				return ep;
			}
		}
		return null;
	}

	// Endpoints of the "core" package, in any letter case, are never deleted. An unknown name
	// makes getEndpoint return null, and removing null from the list leaves it unchanged.
	public void deleteEndpoint(String endpointName) {
		if("core".equalsIgnoreCase(name)) return;
		getEndpoints().remove(getEndpoint(endpointName));
	}

	@XStreamAlias("solr-cores")
	private LinkedList<SolrCore> solrCores = new LinkedList<SolrCore>();

	// Returns the live list, or a fresh empty ArrayList when the field is null; adding to that
	// fallback list is not kept.
	public List<SolrCore> getSolrCores() {
		return this.solrCores != null ? this.solrCores : new ArrayList<SolrCore>();
	}

	public void setSolrCores(LinkedList<SolrCore> solrCores) {
		this.solrCores = solrCores;
	}

	@XStreamOmitField
	private InitializationStatus initializationStatus = new InitializationStatus();

	public void setInitializationStatus(InitializationStatus initializationStatus) {
		this.initializationStatus = initializationStatus;
	}

	public InitializationStatus getInitializationStatus() {
		return initializationStatus;
	}

	// Starts as STOPPED and is exposed through JAXB only; the isX helpers below compare against it
	// through getStatus.
	@XStreamOmitField
	@XmlElement(name = "status")
	private io.toro.integrate.core.ipackage.Package.Status status = io.toro.integrate.core.ipackage.Package.Status.STOPPED;

	public Status getStatus() {
		synchronized(status) {
			return status;			
		}
	}

	public void setStatus(io.toro.integrate.core.ipackage.Package.Status status) {
		synchronized(this.status) {
			this.status = status;
		}
	}

	public boolean isStarted() {
		return this.getStatus() == Status.STARTED;
	}

	public boolean isStartedWithError() {
		return this.getStatus() == Status.STARTED_WITH_ERROR;
	}

	public boolean isPendingStart() {
		return this.getStatus() == Status.PENDING_START;
	}

	public boolean isStopped() {
		return this.getStatus() == Status.STOPPED;
	}

	public boolean isError() {
		return this.getStatus() == Status.ERROR;
	}

	@XStreamOmitField
	private Throwable startupError;

	public Throwable getStartupError() {
		return startupError;
	}

	public void setStartupError(Throwable startupError) {
		this.startupError = startupError;
	}

	@XStreamOmitField
	private ServletContext servletContext;

	// Read under the shared lock so it cannot be seen mid-update while setServletContext runs.
	public ServletContext getServletContext() {
		this.readWriteLock.readLock().lock();
		try {
			return this.servletContext;
		} finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	// Registers this package as an attribute on the new context so web code can find it. The
	// wrapped loader is then discarded, because getParentClassLoader prefers the servlet context's
	// loader and the next getClassLoader must rebuild on it.
	public void setServletContext(ServletContext servletContext) {
		this.readWriteLock.writeLock().lock();
		try {
			this.servletContext = servletContext;
			
			if(this.servletContext != null) {
				this.servletContext.setAttribute(ESBHTTPConstants.ESB_PACKAGE, this);
			}
			reloadClassLoader();			
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
	}

	@XStreamOmitField
	private ClassLoader classLoader;

	public ClassLoader getPackageClassLoader() {
		this.readWriteLock.readLock().lock();
		try {
			return this.classLoader;
		} finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	// A previous URLClassLoader is closed before replacement, and IOException from closing is
	// ignored. The wrapped loader is then discarded because it may have used the old loader as its
	// parent.
	public void setPackageClassLoader(ClassLoader classLoader) {
		this.readWriteLock.writeLock().lock();
		try {
			if(this.classLoader != null && this.classLoader instanceof URLClassLoader) {
				try {
					((URLClassLoader)this.classLoader).close();
				} catch (IOException e) {
				}				
			}
			this.classLoader = classLoader;
			reloadClassLoader();
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
	}

	// Lazily built loader returned by getClassLoader; null means it is rebuilt on the next call.
	@XStreamOmitField
	private ClassLoader wrappedClassLoader = null;

	// Records the meta methods that loadExtensionModules added to each Groovy class, so
	// removeExtensionModules can take exactly those back out.
	@XStreamOmitField
	private Map<CachedClass, List<MetaMethod>> extensionModuleMethods = new HashMap<>();

	// Module names read from each registered descriptor's moduleName property, used to unregister
	// the modules.
	@XStreamOmitField
	private List<String> extensionModuleNames = new ArrayList<>();

	public Map<CachedClass, List<MetaMethod>> getExtensionModuleMethods() {
		return extensionModuleMethods;
	}

	public void setExtensionModuleMethods(Map<CachedClass, List<MetaMethod>> extensionModuleMethods) {
		this.extensionModuleMethods = extensionModuleMethods;
	}

	// Extension modules are removed before the loader that defined them is closed. Any failure is
	// printed and ignored, and the field is cleared anyway so the next getClassLoader builds a new
	// loader.
	public void reloadClassLoader() {
		this.readWriteLock.writeLock().lock();
		try {
			if(this.wrappedClassLoader != null && this.wrappedClassLoader instanceof URLClassLoader) {
				try {
					removeExtensionModules();
					((URLClassLoader)this.wrappedClassLoader).close();
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			this.wrappedClassLoader = null;
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
	}

	// Scans the wrapped loader for Groovy extension-module descriptors. Each one is registered
	// with the global meta-class registry and its methods are added to the target classes. Called
	// from inside getClassLoader while the write lock is held, after wrappedClassLoader is set, so
	// the nested getClassLoader call returns that loader without rebuilding.
	public void loadExtensionModules() throws ToroException {		
		try {
			Enumeration<URL> resources = getClassLoader().getResources("META-INF/services/org.codehaus.groovy.runtime.ExtensionModule");
			while (resources.hasMoreElements()) {
				URL u = resources.nextElement();
				String str = u.toString();
				// Strips the URL protocol and its colon. For example,
				// "jar:file:/p/lib/a.jar!/META-INF/..." becomes "file:/p/lib/a.jar!/META-INF/...".
				// The isChildOf test then keeps only descriptors it places under this package's
				// home.
				str = str.substring(u.getProtocol().length() + 1);
				if (FileUtils.isChildOf(getHome(), str)) {
					try {
						final Properties p = new Properties();
						try (InputStream is = u.openStream()) {
							logger.debugIfEnabled("Adding extension module defined in " + u);
							p.load(is);
							is.close();
							// The module name is recorded as soon as the descriptor loads, before
							// registration, so a later GroovyRuntimeException still leaves the
							// name for removeExtensionModules.
							extensionModuleNames.add(p.getProperty("moduleName"));
						}
						MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl)GroovySystem.getMetaClassRegistry();
						Map<CachedClass, List<MetaMethod>> map = getExtensionModuleMethods();
						this.readWriteLock.readLock().lock();
						try {
							// Fills map with the methods the module adds to each class, keyed by
							// target class, using the package loader to resolve the module's
							// classes.
							metaClassRegistry.registerExtensionModuleFromProperties(p, wrappedClassLoader, map);
						} finally {
							this.readWriteLock.readLock().unlock();
						}
						// Every recorded entry is pushed into its class's MOP methods so instances
						// see the new methods.
						for(Map.Entry<CachedClass, List<MetaMethod>> e: map.entrySet()) {
							CachedClass cls = e.getKey();
							cls.addNewMopMethods(e.getValue());
						}
						logger.debugIfEnabled("Adding extension module defined in " + u + " complete");
					} catch (GroovyRuntimeException e) {
						logger.warn("Unable to add extension module. Error: " + e.getMessage());
					}
				}
			}			
		} catch (Exception ex) {
			throw new ToroException("Error loading package " + getName() 
					+ " extension modules. Error:" + ex.getMessage(), ex);
		}
	}

	// Undoes loadExtensionModules. It unregisters the recorded module names, strips the recorded
	// methods from each class and from the registry's instance-method array, then clears the
	// records. With nothing recorded it returns at once.
	public void removeExtensionModules() throws ToroException {
		if(this.extensionModuleMethods.isEmpty() && this.extensionModuleNames.isEmpty()) {
			return;
		}
		try {
			MetaClassRegistryImpl metaClassRegistry = (MetaClassRegistryImpl)GroovySystem.getMetaClassRegistry();
			for(String moduleName: this.extensionModuleNames) {
				ExtensionModule em = metaClassRegistry.getModuleRegistry().getModule(moduleName);
				if(em != null) {
					metaClassRegistry.getModuleRegistry().removeModule(em);
				}
			}
			extensionModuleNames.clear();
			Map<CachedClass, List<MetaMethod>> map = getExtensionModuleMethods();
			FastArray instanceMethods = metaClassRegistry.getInstanceMethods();
			// Works on a copy of the registry's instance methods; the FastArray is then cleared
			// and refilled from the copy with the recorded methods left out.
			List<Object> metaMethods = new ArrayList<>(Arrays.asList(instanceMethods.getArray()));
			for(Map.Entry<CachedClass, List<MetaMethod>> e: map.entrySet()) {
				CachedClass cls = e.getKey();
				MetaMethod[] methods = cls.getNewMetaMethods();
				List<MetaMethod> keepMethods = new ArrayList<>();
				// A class's new meta methods are split: methods not recorded for this package are
				// kept, and recorded ones are dropped from both the class and the instance-method
				// copy.
				for(MetaMethod metaMethod: methods) {
					if(!e.getValue().contains(metaMethod)) {
						keepMethods.add(metaMethod);
					} else {
						metaMethods.remove(metaMethod);
					}
				}
				cls.setNewMopMethods(keepMethods);
				instanceMethods.clear();
				instanceMethods.addAll(metaMethods);
			}
			map.clear();
			// Removes each entry the registry's iterator yields, so meta classes built while the
			// methods were present are not reused.
			Iterator i = metaClassRegistry.iterator();
			while(i.hasNext()) {
				i.remove();
			}
		} catch (Exception ex) {
			throw new ToroException("Error removing package " + getName() 
			+ " extension modules. Error:" + ex.getMessage(), ex);
		}
	}

	// Picks the parent in this order: the servlet context's loader, then the loader set through
	// setPackageClassLoader, then this class's own loader.
	public ClassLoader getParentClassLoader() {
		this.readWriteLock.readLock().lock();
		try {
			ServletContext context = getServletContext();
			if (context != null && context.getClassLoader() != null) {
				return context.getClassLoader();
			} else if (this.classLoader != null) {
				return this.classLoader;
			} else {
				return getClass().getClassLoader();
			}
		} finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	// Builds the wrapped loader lazily under the write lock. A writable package gets a loader over
	// its code directory and those of the packages it depends on, its own left out when absent. A
	// read-only package reuses its parent, wrapping it unless it already is an ESBPackageClassLoader.
	public ClassLoader getClassLoader() {
		this.readWriteLock.writeLock().lock();
		try {
			if(wrappedClassLoader == null) {
				ClassLoader innerClassLoader = getParentClassLoader();
				if (!isReadOnly()) {
					List<URL> urls = new ArrayList<>(1);
					try {
						if (Files.exists(getCodeHome())) {
							urls.add(getCodeHome().toUri().toURL());
						}
						// Dependency code directories are added without an existence check, unlike
						// the package's own code directory above.
						for (String dependency : getDependsOnPackages()) {
							urls.add(Paths.get(ESBUtils.getPackagesHome(), dependency, DIR_CODE).toUri().toURL());
						}
						// Its own code directory, if present, comes first and dependencies follow
						// in the order listed, all above the parent loader.
						wrappedClassLoader = new ESBPackageClassLoader(getName(), urls.toArray(new URL[] {}), innerClassLoader);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				} else {
					// A read-only package gets no URLs of its own; a null parent stays null.
					if (!(innerClassLoader instanceof ESBPackageClassLoader) && innerClassLoader != null) {
						innerClassLoader = new ESBPackageClassLoader(getName(), new URL[] {}, innerClassLoader);
					}
					wrappedClassLoader = innerClassLoader;
				}
				// extension modules are only looked up for packages that have a lib directory
				if (new File(getHome() + "lib").exists()) {
					try {
						loadExtensionModules();
					} catch (ToroException ex) {
						// A failure here is only logged, and the loader built above is still
						// returned.
						logger.warn(String.format("Unable to load Integrate package ['%s'] extension module. Reason: %s", name, ex.getMessage()));
					}
				}
			}
			// Taken before the write lock is released, so no writer clears the loader in between.
			this.readWriteLock.readLock().lock();
		} finally {
			this.readWriteLock.writeLock().unlock();
		}
		try {
			return wrappedClassLoader;
		} finally {
			this.readWriteLock.readLock().unlock();
		}
	}

	@XStreamOmitField
	private ApplicationContext springContext;

	public ApplicationContext getSpringContext() {
		return this.springContext;
	}

	public void setSpringContext(ApplicationContext parentSpringContext) {
		if(parentSpringContext == null) {
			this.springContext = null;
		} else {
			this.springContext = this.isCorePackage() ? parentSpringContext : new ESBPackageXmlApplicationContext(parentSpringContext);			
		}
	}

	// The core package lives at the product home. Any other package lives in a directory named
	// after it under the packages home, with a trailing separator. For example, packages home
	// "/opt/i/packages" and name "billing" give "/opt/i/packages/billing/". Callers such as
	// getJavaClassHome and the lib check append names directly and rely on that separator.
	public String getHome() {
		if("core".equals(getName())) {
			return ESBUtils.getHome();
		}
		return Paths.get(ESBUtils.getPackagesHome(), getName()).toFile().getAbsolutePath() + File.separator; 
	}

	// Returns null when conf/logo.png cannot be opened, a missing file included.
	public InputStream getLogo() {
		try {
			return Files.newInputStream(Paths.get(getHome(), "conf", "logo.png"));
		} catch (IOException e) {
			return null;
		}
	}

	// Normalized so the paths built in getServiceFileMap share the same prefix the name
	// transformer strips.
	public Path getCodeHome() {
		return Paths.get(FilenameUtils.normalize(this.getHome()), DIR_CODE);
	}

	/**
	 * @deprecated Use {@link #getCodeHome()} instead.
	 */
	@Deprecated
	public String getGroovyHome() {
		return this.getCodeHome().toAbsolutePath().toString()
				+ File.separator;
	}

	/**
	 * @deprecated Use {@link #getCodeHome()} instead.
	 */
	@Deprecated
	public String getJavaScriptHome() {
		return this.getCodeHome().toAbsolutePath().toString() + File.separator;
	}

	// Compiled classes live in the classes directory, apart from the code directory the deprecated
	// getters point to.
	public String getJavaClassHome() {
		return this.getHome() + "classes" + File.separator;
	}

	/**
	 * @deprecated Use {@link #getCodeHome()} instead.
	 */
	@Deprecated
	public String getJavaSourceHome() {
		return this.getCodeHome().toAbsolutePath().toString() + File.separator;
	}

	/**
	 * @deprecated Use {@link #getCodeHome()} instead.
	 */
	@Deprecated
	public String getCoderHome() {
		return this.getCodeHome().toAbsolutePath().toString() + File.separator;
	}

	public String getJarHome() {
		return this.getHome() + "jars" + File.separator;
	}

	// Returns a new mutable set of bean names. For non-core packages the names come from
	// ESBPackageXmlApplicationContext's override, not from the full context. Without a Spring
	// context it returns an empty immutable set.
	public Set<String> getSpringBeans() {
		if (this.springContext == null) {
			return ImmutableSet.of();
		}

		Set<String> beans = new HashSet<String>();

		for (String beanName : springContext.getBeanDefinitionNames()) {
			beans.add(beanName);
		}

		return beans;
	}

	// Jars in different subdirectories that share a file name collapse to one entry, because
	// getServiceFileMap keys jars by file name.
	public Set<File> getJarFiles() {
		return new HashSet<File>(this.getJarFileMap().values());
	}

	private Map<String, File> getJarFileMap() {
		return this.getServiceFileMap("jar");
	}

	public Set<String> getClassFiles() {
		return this.getServiceFileMap("classes").keySet();
	}

	public Set<String> getJavaSources() {
		return this.getServiceFileMap("java").keySet();
	}

	public Set<String> getGroovyScripts() {
		return this.getServiceFileMap("groovy").keySet();
	}

	public Set<String> getGloopServices() {
		return this.getServiceFileMap("gloop").keySet();
	}

	public Set<String> getFluxServices() {
		return this.getServiceFileMap("flux").keySet();
	}

	// Expects "type:name", for example "groovy:acme.Util". The type picks the map from
	// getServiceFileMap, and the name must match its dotted key exactly. An empty argument returns
	// null, a missing colon throws, and an unknown type or name yields null.
	public File getServiceFile(String serviceFile) {
		if (StringMethods.isEmpty(serviceFile)) {
			return null;
		}

		if (!StringMethods.contains(serviceFile, ":")) {
			throw new IllegalArgumentException(
					"Service type is unknown. It may be due to improperly formatted service name. Format: <service_type>:<service_name>");
		}

		String[] service = StringMethods.split(serviceFile, ":", 2);
		if (service.length != 2) {
			throw new IllegalArgumentException(
					"Service name is improperly formatted. Format: <service_type>:<service_name>");
		}

		return this.getServiceFileMap(service[0]).get(service[1]);
	}

	// Only an empty prefix throws; an unsupported prefix gets the empty map and so returns null.
	public File getServiceFile(String prefix, String fileName) {
		if (StringMethods.isEmpty(prefix)) {
			throw new IllegalArgumentException("Service type unknown");
		}
		return this.getServiceFileMap(prefix).get(fileName);
	}

	// Maps service names to files for one type. A null or unsupported prefix returns the immutable
	// empty map. Files are found recursively by extension. Jars are keyed by file name; every
	// other type is keyed by its path relative to the search directory, dotted, without the
	// extension. A later file with the same key replaces an earlier one.
	public Map<String, File> getServiceFileMap(String prefix) {
		String[] supportedPrefixes = {"groovy", "java", "classes", "javascript", "gloop", "flux", "jar"};

		if (Arrays.stream(supportedPrefixes).noneMatch(supportedPrefix -> supportedPrefix.equals(prefix))) {
			return Collections.EMPTY_MAP;
		}

		Function<File, String> nameTransformer = null;
		String extension;
		File serviceFileDirectory;

		if (prefix.equals("classes")) {
			extension = "class";
			serviceFileDirectory = new File(this.getJavaClassHome());

		} else if (prefix.equals("javascript")) {
			extension = "js";
			serviceFileDirectory = this.getCodeHome().toFile();

		} else if (prefix.equals("jar")) {
			extension = prefix;
			nameTransformer = File::getName;
			serviceFileDirectory = new File(this.getJarHome());

		} else {
			extension = prefix;
			serviceFileDirectory = this.getCodeHome().toFile();
		}

		if (nameTransformer == null)  {
			// Quoted because on Windows the separator is a backslash, which would otherwise be a
			// regex escape.
			String separator = Pattern.quote(File.separator);
			// Example: directory "/h/code" and file "/h/code/acme/Util.groovy" give
			// "acme/Util.groovy", then "acme.Util.groovy", and removing "groovy" plus its dot
			// leaves "acme.Util".
			nameTransformer = (File input) -> {
				String className = input.getAbsolutePath()
						.substring(serviceFileDirectory.getAbsolutePath().length() + 1)
						.replaceAll(separator, ".");
				className = className.substring(0, className.length() - extension.length() - 1);
				return className;
			};
		}

		Map<String, File> fileList = new HashMap<String, File>();
		if ((serviceFileDirectory != null) && serviceFileDirectory.exists()) {
			Collection<File> files = FileUtils.listFiles(serviceFileDirectory, new String[] { extension }, true);

			for (File file : files) {
				String key = nameTransformer.apply(file);
				fileList.put(key, file);
			}
		}

		return fileList;
	}

	public Set<String> getJavaScripts() {
		return this.getServiceFileMap("javascript").keySet();
	}

	/**
	 * Returns the package property with the given name, or {@code null} if it is not set.
	 */
	public String getProperty(String name) throws ToroException {
		return getProperty(name, null);
	}

	/**
	 * Returns the package property with the given name, or the default value if it is not set.
	 */
	//getProperties ensures that properties don't become null
	@SuppressWarnings("ConstantConditions") 
	public String getProperty(String name, String defaultValue) throws ToroException {
		return this.getProperties().getOrDefault(name, defaultValue);
	}

	// These methods act on the current properties object, so a prefix change since the last call
	// reloads the files first.
	public String removeProperty(String name) throws ToroException {
		return this.getProperties().remove(name);
	}

	public String setProperty(String key, String value) throws ToroException {
		return this.getProperties().put(key, value);
	}

	@XStreamOmitField
	private String previousPackagePropertiesPrefix = "";
	/**
	 * Returns the properties from the package's conf/package.properties file. When a package
	 * prefix is set in the Integrate properties, conf/&lt;prefix&gt;.package.properties is used as well,
	 * e.g. &lt;home&gt;/conf/uat.package.properties. The properties are reloaded when the prefix changes.
	 */
	@SuppressWarnings("ConstantConditions") 
	public TOROProperties getProperties() {
		// The prefix is read from the global properties on every call; a missing prefix counts as
		// empty.
		String currentPackagePropertiesPrefix = Strings.nullToEmpty(PropertiesManager.getProperty("package.prefix"));
		// Loads on first use, and reloads whenever the prefix differs from the one last used.
		// Since previousPackagePropertiesPrefix starts empty, an unprefixed setup loads exactly
		// once.
		if (properties.get() == null || !previousPackagePropertiesPrefix.equals(currentPackagePropertiesPrefix)) {
			// Each load gets a logger named after the package, separate from the class-wide static
			// logger.
			ESBLogger logger = new ESBLogger(LoggerFactory.getLogger(String.format("ESBPackage [%s]", getName())));
			Path mainProperties = Paths.get(this.getHome(), "conf", DEFAULT_PACKAGE_PROPERTIES_FILE_NAME);
			if (StringMethods.isEmpty(currentPackagePropertiesPrefix)) {
				properties.set(new TOROProperties(mainProperties, logger));
			} else {
				properties.set(new TOROProperties(mainProperties, 
						Paths.get(this.getHome(), "conf", 
								String.format("%s.%s", currentPackagePropertiesPrefix, DEFAULT_PACKAGE_PROPERTIES_FILE_NAME)), 
						logger));
			}
			// Recorded only after a successful load, so a failed load is retried on the next call.
			previousPackagePropertiesPrefix = currentPackagePropertiesPrefix;
		}
		return properties.get();
	}

	@Deprecated
	public void saveProperties(Properties inputProperties) throws ToroException {
		getProperties().update(inputProperties);
	}

	public void saveProperties(InputStream inputStream) throws IOException {
		getProperties().update(inputStream);
	}

	@Override
	public String toString() {
		return "ESBPackage [name=" + name + "]";
	}

	// Child Spring context for a non-core package. Its XML files come from the package's spring
	// context list, and beans load through the package class loader. The constructor refreshes at
	// once, so the context is ready when setSpringContext stores it.
	private final class ESBPackageXmlApplicationContext extends AbstractXmlApplicationContext {
		private ESBLogger logger = new ESBLogger(this.getClass());

		private String[] beanDefinitionNames;

		private ESBPackageXmlApplicationContext(ApplicationContext parentContext) {
			super(parentContext);
			refresh();
		}

		/**
		 * Names that contain a colon, for example "file:/x/beans.xml", are used as they are. Other
		 * names are taken relative to conf on the classpath, so "beans.xml" becomes
		 * "classpath:/conf/beans.xml" on Unix. The HashSet drops duplicate entries and does not
		 * keep their order.
		 */
		private String[] getConfigLocationsFromPackage(ESBPackage esbPackage) {
			Set<String> contextFileList = new HashSet<String>();
			for (String file : esbPackage.getSpringContextFiles()) {
				if (file.indexOf(':') != -1) {
					contextFileList.add(file);
				} else {
					contextFileList.add("classpath:" + File.separator + Paths.get("conf", file).toString());
				}
			}

			return contextFileList.toArray(new String[0]);
		}

		@Override
		public String[] getBeanDefinitionNames() {
			return beanDefinitionNames;
		}

		/**
		 * Config locations are set before super.refresh, which loads them. Bean names are then
		 * parsed from the same XML, and the context's own names are used only when that parsing
		 * fails.
		 */
		@Override
		public void refresh() throws BeansException, IllegalStateException {
			String[] configLocations = getConfigLocationsFromPackage(ESBPackage.this);
			this.setConfigLocations(configLocations);
			super.refresh();
			try {
				beanDefinitionNames = BeanDefinitionRegistries.fromXML(configLocations, this, this.getEnvironment()).getBeanDefinitionNames();
			} catch(Exception e) {
				logger.warn("Warning. Unable to parse Integrate Package [" + ESBPackage.this.getName() + "] spring context. Using default Bean definitions names");
				beanDefinitionNames = super.getBeanDefinitionNames();
			}
		}

		/**
		 * Uses the loader set through setPackageClassLoader, not the wrapped loader that
		 * getClassLoader builds.
		 */
		@Override
		public ClassLoader getClassLoader() {
			return ESBPackage.this.getPackageClassLoader();
		}
	}

	public boolean isCorePackage() {
		return this.name.equals("core");
	}

	// True only when the package home has a web entry that is a directory.
	public boolean isWebApplication() {
		File webDirectory = new File(FilenameUtils.concat(getHome(), "web"));
		return webDirectory.exists() && webDirectory.isDirectory();
	}

	public boolean hasWebIndex() {
		return new File(FilenameUtils.concat(getHome(), "web/index.jsp")).exists();
	}

	// Only STOPPED and PENDING_START count as not started, so a STARTED_WITH_ERROR or ERROR
	// package that is enabled and writable still returns true.
	public boolean isReadyForServiceInvokes() {
		// Integrate package must be started to be ready for service invokes
		return !isStopped() && !isPendingStart() && !isReadOnly() && isEnabled();
	}

}
