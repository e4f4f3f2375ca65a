package io.toro.integrate.core.esbpackage.manager;

import groovy.lang.GroovyClassLoader;

import io.toro.integrate.core.classloader.ESBPackageClassLoader;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroException;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.core.exception.esbpackage.PackageNotFoundException;
import io.toro.integrate.core.ipackage.Package.Status;
import io.toro.integrate.core.util.ESBLogger;
import io.toro.integrate.core.util.ESBUtils;
import io.toro.integrate.core.util.FileUtils;
import io.toro.integrate.core.util.SpringMessage;
import io.toro.integrate.core.xml.XMLObjectConverter;
import io.toro.integrate.core.xml.xstream.JaxbXstreamJacksonObjectConverter;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Keeps the packages installed under the packages home, each in {@code <name>/conf/package.xml},
 * and starts, stops, adds, imports and deletes them.
 */
public class PackageManager implements ApplicationContextAware, ApplicationListener<ContextRefreshedEvent> {

    private static final String PACKAGE_XML = "package.xml";

    private final ESBLogger logger = new ESBLogger(PackageManager.class);
    private final Map<String, ESBPackage> packages = new ConcurrentSkipListMap<>();
    private XMLObjectConverter converter;
    private ApplicationContext context;
    private EndpointServiceProvider endpointServiceProvider;

    public void setEndpointServiceProvider(EndpointServiceProvider endpointServiceProvider) {
        this.endpointServiceProvider = endpointServiceProvider;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.context = applicationContext;
    }

    // Loads the installed packages once the root context is ready, and starts those enabled to
    // start with it.
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (event.getApplicationContext() != context) {
            return;
        }
        File[] folders = ESBUtils.getPackagesHomeFile().listFiles(File::isDirectory);
        for (File folder : folders == null ? new File[0] : folders) {
            if (new File(folder, "conf" + File.separator + PACKAGE_XML).exists()) {
                try {
                    load(folder.getName());
                } catch (IntegratePackageException e) {
                    logger.warn(e.getMessage());
                }
            }
        }
        for (ESBPackage esbPackage : getPackages()) {
            if (esbPackage.isEnabled() && esbPackage.isAutoStart()) {
                try {
                    startPackage(esbPackage.getName());
                } catch (IntegratePackageException e) {
                    logger.warn(e.getMessage());
                }
            }
        }
    }

    private XMLObjectConverter converter() {
        if (converter == null) {
            converter = new JaxbXstreamJacksonObjectConverter();
        }
        return converter;
    }

    private Path packageXml(String name) {
        return Paths.get(ESBUtils.getPackagesHome(), name, "conf", PACKAGE_XML);
    }

    private ESBPackage load(String name) throws IntegratePackageException {
        try {
            ESBPackage esbPackage = converter().from(XMLObjectConverter.Type.XML, packageXml(name).toFile(), ESBPackage.class);
            esbPackage.setName(name);
            esbPackage.setPackageClassLoader(new ESBPackageClassLoader(name,
                    new URL[] { new File(esbPackage.getHome()).toURI().toURL() }, getClass().getClassLoader()));
            packages.put(name, esbPackage);
            return esbPackage;
        } catch (ToroException | MalformedURLException e) {
            throw new IntegratePackageException("Unable to load package " + name + ": " + e.getMessage(), e);
        }
    }

    private ESBPackage require(String name) throws PackageNotFoundException {
        ESBPackage esbPackage = getPackage(name);
        if (esbPackage == null) {
            throw new PackageNotFoundException(SpringMessage.of("package.exception.package.not.found.message", name));
        }
        return esbPackage;
    }

    public Collection<ESBPackage> getPackages() {
        return new ArrayList<>(packages.values());
    }

    public ESBPackage getPackage(String name) {
        return name == null ? null : packages.get(name);
    }

    public void savePackage(ESBPackage esbPackage) throws IntegratePackageException {
        try {
            Path xml = packageXml(esbPackage.getName());
            Files.createDirectories(xml.getParent());
            Files.createDirectories(esbPackage.getCodeHome());
            Files.write(xml, converter().to(XMLObjectConverter.Type.XML, esbPackage).getBytes("UTF-8"));
            ESBPackage known = packages.get(esbPackage.getName());
            if (known == null) {
                load(esbPackage.getName());
            } else if (known != esbPackage) {
                esbPackage.setPackageClassLoader(known.getPackageClassLoader());
                esbPackage.setStatus(known.getStatus());
                packages.put(esbPackage.getName(), esbPackage);
                // Endpoint services are kept per package object: the running ones move to this copy.
                for (io.toro.integrate.core.esbpackage.model.Endpoint endpoint : known.getEndpoints()) {
                    if (endpoint.isStarted()) {
                        endpointServiceProvider.getEndpointService(known).stopEndpoint(endpoint.getName());
                        if (esbPackage.getEndpoint(endpoint.getName()) != null) {
                            endpointServiceProvider.getEndpointService(esbPackage).startEndpoint(endpoint.getName());
                        }
                    }
                }
            }
        } catch (ToroException | IOException e) {
            throw new IntegratePackageException("Unable to save package " + esbPackage.getName() + ": " + e.getMessage(), e);
        }
    }

    public ESBPackage addPackage(String name, String id, String version) throws IntegratePackageException {
        if (packages.containsKey(name) || Files.exists(packageXml(name))) {
            throw new IntegratePackageException("Package " + name + " already exists");
        }
        ESBPackage esbPackage = new ESBPackage();
        esbPackage.setName(name);
        esbPackage.setId(id);
        esbPackage.setVersion(version);
        esbPackage.setContextPath("/" + name);
        savePackage(esbPackage);
        return getPackage(name);
    }

    public synchronized void startPackage(String name) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        if (esbPackage.isStarted() || esbPackage.isStartedWithError()) {
            return;
        }
        esbPackage.setStatus(Status.PENDING_START);
        try {
            esbPackage.setSpringContext(context);
            esbPackage.setStartupError(null);
            esbPackage.setStatus(Status.STARTED);
            for (String service : esbPackage.getStartupServices()) {
                try {
                    endpointServiceProvider.runService(esbPackage, service);
                } catch (Exception | AssertionError e) {
                    logger.warn("Unable to run startup service " + service + " of package " + name + ": " + e.getMessage());
                    esbPackage.setStartupError(e);
                    esbPackage.setStatus(Status.STARTED_WITH_ERROR);
                }
            }
            for (io.toro.integrate.core.esbpackage.model.Endpoint endpoint : esbPackage.getEndpoints()) {
                if (endpoint.isEnabled() && endpointServiceProvider != null) {
                    try {
                        endpointServiceProvider.getEndpointService(esbPackage).startEndpoint(endpoint.getName());
                    } catch (RuntimeException e) {
                        logger.warn("Unable to start endpoint " + endpoint.getName() + " of package " + name + ": " + e.getMessage());
                        esbPackage.setStatus(Status.STARTED_WITH_ERROR);
                    }
                }
            }
        } catch (RuntimeException e) {
            esbPackage.setStartupError(e);
            esbPackage.setStatus(Status.ERROR);
            throw new IntegratePackageException("Unable to start package " + name + ": " + e.getMessage(), e);
        }
    }

    public synchronized void stopPackage(String name) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        for (io.toro.integrate.core.esbpackage.model.Endpoint endpoint : esbPackage.getEndpoints()) {
            if (endpoint.isStarted() && endpointServiceProvider != null) {
                endpointServiceProvider.getEndpointService(esbPackage).stopEndpoint(endpoint.getName());
            }
        }
        for (String service : esbPackage.getShutdownServices()) {
            try {
                if (!esbPackage.isStopped()) { // a stopped package (disabled, deleted) ran them already
                    endpointServiceProvider.runService(esbPackage, service);
                }
            } catch (Exception | AssertionError e) {
                logger.warn("Unable to run shutdown service " + service + " of package " + name + ": " + e.getMessage());
            }
        }
        if (esbPackage.getSpringContext() instanceof AutoCloseable && esbPackage.getSpringContext() != context) {
            try {
                ((AutoCloseable) esbPackage.getSpringContext()).close();
            } catch (Exception e) {
                logger.warn("Unable to close package " + name + " context: " + e.getMessage());
            }
        }
        esbPackage.setSpringContext(null);
        esbPackage.setStatus(Status.STOPPED);
    }

    // Drops the package's class loaders and parses each of its Groovy scripts afresh, naming the
    // scripts that don't compile.
    public void compilePackage(String name) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        esbPackage.reloadClassLoader();
        List<String> broken = new ArrayList<>();
        try (GroovyClassLoader loader = new GroovyClassLoader(esbPackage.getClassLoader())) {
            for (Map.Entry<String, File> script : esbPackage.getServiceFileMap("groovy").entrySet()) {
                try {
                    loader.parseClass(script.getValue());
                } catch (Exception | LinkageError e) {
                    broken.add(script.getKey() + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to compile package " + name + ": " + e.getMessage(), e);
        }
        if (!broken.isEmpty()) {
            throw new IntegratePackageException("Package " + name + " has scripts that don't compile: " + String.join(", ", broken));
        }
    }

    public void enablePackage(String name, boolean startOnEnabled) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        esbPackage.setEnabled(true);
        savePackage(esbPackage);
        if (startOnEnabled) {
            startPackage(name);
        }
    }

    public void disablePackage(String name) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        stopPackage(name);
        esbPackage.setEnabled(false);
        savePackage(esbPackage);
    }

    public void deletePackage(String name) throws IntegratePackageException {
        ESBPackage esbPackage = require(name);
        stopPackage(name);
        esbPackage.reloadClassLoader();
        esbPackage.setPackageClassLoader(null);
        try {
            FileUtils.deleteDirectory(new File(esbPackage.getHome()));
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to delete package " + name + ": " + e.getMessage(), e);
        }
        packages.remove(name);
    }

    /** The packages that depend on the named one. */
    public Collection<ESBPackage> getChildPackages(String name) throws IntegratePackageException {
        require(name);
        return getPackages().stream()
                .filter(p -> p.getDependsOnPackages().contains(name))
                .collect(Collectors.toList());
    }

    /** The packages the named one depends on. */
    public Collection<ESBPackage> getParentPackages(String name) throws IntegratePackageException {
        return require(name).getDependsOnPackages().stream()
                .map(this::getPackage)
                .filter(p -> p != null)
                .collect(Collectors.toList());
    }

    public String getPackageXml(String name) {
        try {
            return converter().to(XMLObjectConverter.Type.XML, require(name));
        } catch (ToroException e) {
            throw new ToroRuntimeException(e.getMessage(), e);
        }
    }

    public Collection<ESBPackage> importPackage(File file, boolean startOnCreate) throws IntegratePackageException {
        try (InputStream inputStream = new FileInputStream(file)) {
            return importPackage(inputStream, startOnCreate);
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to import " + file + ": " + e.getMessage(), e);
        }
    }

    // Takes a zip of one or more package folders, each holding conf/package.xml.
    public Collection<ESBPackage> importPackage(InputStream inputStream, boolean startOnCreate) throws IntegratePackageException {
        Path home = Paths.get(ESBUtils.getPackagesHome()).toAbsolutePath().normalize();
        Set<String> names = new LinkedHashSet<>();
        try (ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = home.resolve(entry.getName()).normalize();
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
                Path relative = home.relativize(target);
                if (relative.getNameCount() == 3 && relative.endsWith(Paths.get("conf", PACKAGE_XML))) {
                    names.add(relative.getName(0).toString());
                }
            }
        } catch (IOException e) {
            throw new IntegratePackageException("Unable to import package archive: " + e.getMessage(), e);
        }
        List<ESBPackage> imported = new ArrayList<>();
        for (String name : names) {
            imported.add(load(name));
            if (startOnCreate) {
                startPackage(name);
            }
        }
        return imported;
    }
}
