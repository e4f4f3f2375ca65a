/*
 * Exposes package and endpoint management as static methods that Gloop can call, each handing its
 * work to a package manager or to the endpoint service of one package. The constructor copies the
 * injected collaborators into static fields, so the static methods depend on at least one instance
 * having been built first. Methods that return packages parse a Gloop doc string into a fresh
 * output model, fill its inner property with the manager's results, and return the outer model.
 * Endpoint methods first look up the package by name, then get that package's endpoint service,
 * then act on it; enable and disable do this by rebuilding the stored endpoint with a changed flag
 * and saving it again.
 */
package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.builder.GloopModelBuilder;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.endpoint.Endpoint;
import io.toro.integrate.core.endpoint.EndpointImpl;
import io.toro.integrate.core.esbpackage.manager.PackageManager;
import io.toro.integrate.core.esbpackage.model.ESBPackage;
import io.toro.integrate.core.exception.ToroRuntimeException;
import io.toro.integrate.core.exception.esbpackage.IntegratePackageException;
import io.toro.integrate.endpoint.EndpointService;
import io.toro.integrate.endpoint.EndpointServiceProvider;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

public class IntegrateMethods {

    /**
     * Static, so every static method below shares the manager set by the most recent constructor
     * call.
     */
    private static PackageManager packageManager;

    private static EndpointServiceProvider endpointServiceProvider;

    private static MessageSource messageSource;

    /**
     * Assigns to static fields rather than instance fields, so each new instance replaces the
     * collaborators for all callers; a static method called before any instance exists finds a
     * null field and throws a NullPointerException.
     */
    @Autowired
    public IntegrateMethods(PackageManager packageManager, EndpointServiceProvider endpointServiceProvider, MessageSource messageSource) {
        IntegrateMethods.packageManager = packageManager;
        IntegrateMethods.endpointServiceProvider = endpointServiceProvider;
        IntegrateMethods.messageSource = messageSource;
    }

    /**
     * Output schema with an outer model and an inner property of the same name typed as a package;
     * it serves both as the annotation and as the runtime template, which keeps the declared and
     * built shapes the same.
     */
    private static final String ESB_PACKAGE = "integratePackage{\n" +
            "  integratePackage#io.toro.integrate.package.Package{\n" +
            "  }\n" +
            "}";

    /**
     * Array form of the package schema, used by every method that can return several packages.
     */
    private static final String ESB_PACKAGES = "integratePackages{\n" +
            "  integratePackages#io.toro.integrate.package.Package[]{\n" +
            "  }\n" +
            "}";

    private static final String ENDPOINT = "endpoint{\n" +
            "  endpoint#io.toro.integrate.package.Endpoint{\n" +
            "  }\n" +
            "}";

    @GloopComment("Returns all the packages currently installed on this instance of Integrate")
    @GloopObjectParameter(ESB_PACKAGES)
    public static GloopModel getPackages() {
        // Parsing the doc on each call gives a new model, so the outputs of separate calls never
        // share state.
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGES
        );
        GloopModel packages = (GloopModel) outputModel.get("integratePackages");
        // Wraps each package in its own model that references the package type, so N installed
        // packages become an N-element array and none gives an empty one.
        List<GloopModel> results = packageManager.getPackages().stream().map(c -> {
            GloopModel m = GloopModelBuilder.New("integratePackage")
                    .reference("io.toro.integrate.package.Package")
                    .build();
            m.setValue(c);
            return m;
        }).collect(Collectors.toList());
        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Returns the package with the given name, if it exists")
    @GloopObjectParameter(ESB_PACKAGE)
    public static GloopModel getPackage(@GloopParameter(allowNull = false) String packageName) {
        // Same template as getPackages but with the single-package schema.
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGE
        );
        GloopModel integratePackage = (GloopModel) outputModel.get("integratePackage");
        // The manager's result is stored as it is, so whatever it returns for an unknown name
        // becomes the output value.
        integratePackage.setValue(packageManager.getPackage(packageName));
        return outputModel;
    }

    @GloopComment("Saves the package")
    public static void savePackage(
            @GloopObjectParameter("integratePackage#io.toro.integrate.package.Package::false{\n}") GloopModel integratePackage
    ) throws IntegratePackageException {
        // Turns the model's value into a package object before saving, so the input must carry a
        // value that can convert to that type.
        ESBPackage esbPackage = integratePackage.getValue(ESBPackage.class);
        packageManager.savePackage(esbPackage);
    }

    @GloopComment("Starts the package with the given name")
    public static void startPackage(String packageName) throws IntegratePackageException {
        packageManager.startPackage(packageName);
    }

    @GloopComment("Stops the package with the given name")
    public static void stopPackage(String packageName) throws IntegratePackageException {
        packageManager.stopPackage(packageName);
    }

    /**
     * Builds its output the same way getPackage does, but from the package the manager has just
     * added.
     */
    @GloopComment("Returns the package with the given name, if it exists")
    @GloopObjectParameter(ESB_PACKAGE)
    public static GloopModel addPackage(@GloopParameter(allowNull = false) String packageName,
                                        @GloopParameter(allowNull = false) String id,
                                        @GloopParameter(allowNull = false) String version) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGE
        );
        GloopModel integratePackage = (GloopModel) outputModel.get("integratePackage");
        // The id and version go to the manager unchanged, and none of the three arguments may be
        // null.
        integratePackage.setValue(packageManager.addPackage(packageName, id, version));
        return outputModel;
    }

    @GloopComment("Signals to Integrate to compile scripts in this package, and reset any classloaders associated with the package")
    public static void compilePackage(@GloopParameter(allowNull = false) String packageName) throws IntegratePackageException {
        packageManager.compilePackage(packageName);
    }

    @GloopComment("Enables the package with the given name")
    public static void enablePackage(@GloopParameter(allowNull = false)String packageName,
                                     @GloopParameter(allowNull = false)boolean startOnEnabled) throws IntegratePackageException {
        // The flag goes to the manager unchanged, which decides whether enabling also starts the
        // package.
        packageManager.enablePackage(packageName, startOnEnabled);
    }

    @GloopComment("Disables the package with the given name")
    public static void disablePackage(@GloopParameter(allowNull = false)String packageName) throws IntegratePackageException {
        packageManager.disablePackage(packageName);
    }

    @Deprecated
    @GloopComment("Deletes the package with the given name")
    public static void deletePackage(@GloopParameter(allowNull = false)String packageName) throws IntegratePackageException {
        packageManager.deletePackage(packageName);
    }

    @GloopObjectParameter(ESB_PACKAGES)
    @GloopComment("Gets the child packages of the package with the given name")
    public static GloopModel getChildPackages(@GloopParameter(allowNull = false)String packageName) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGES
        );
        GloopModel packages = (GloopModel) outputModel.get("integratePackages");
        // Unlike getPackages, each element here is a plain named model without the package type
        // reference.
        List<GloopModel> results = packageManager.getChildPackages(packageName).stream().map(c -> {
            GloopModel m = new GloopModel("integratePackage");
            m.setValue(c);
            return m;
        }).collect(Collectors.toList());
                packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Gets the xml as a string of the package with the given name")
    public static String getPackageXml(@GloopParameter(allowNull = false)String packageName) {
        // Returns the text directly instead of wrapping it in an output model.
        return packageManager.getPackageXml(packageName);
    }

    @GloopObjectParameter(ESB_PACKAGES)
    @GloopComment("Gets the parent packages of the package with the given name")
    public static GloopModel getParentPackages(@GloopParameter(allowNull = false)String packageName) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGES
        );
        GloopModel packages = (GloopModel) outputModel.get("integratePackages");
        // Same wrapping as getChildPackages, over the parents the manager returns.
        List<GloopModel> results = packageManager.getParentPackages(packageName).stream().map(c -> {
            GloopModel m = new GloopModel("integratePackage");
            m.setValue(c);
            return m;
        }).collect(Collectors.toList());
        packages.setValue(results);
        return outputModel;
    }

    @GloopObjectParameter(ESB_PACKAGES)
    @GloopComment("Imports the package that the file points to")
    public static GloopModel importPackage(@GloopParameter(allowNull = false) File file,
                                           @GloopParameter(allowNull = false, defaultValue = "true") boolean startOnCreate) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGES
        );
        GloopModel packages = (GloopModel) outputModel.get("integratePackages");
        // An import can produce several packages, so the result uses the array schema; its element
        // models are built the same way as the child and parent lists.
        List<GloopModel> results = packageManager.importPackage(file, startOnCreate).stream().map(c -> {
            GloopModel m = new GloopModel("integratePackage");
            m.setValue(c);
            return m;
        }).collect(Collectors.toList());
        packages.setValue(results);
        return outputModel;
    }

    @GloopObjectParameter(ESB_PACKAGES)
    @GloopComment("Imports the package that the input stream is pointing to")
    public static GloopModel importPackage(@GloopParameter(allowNull = false) InputStream inputStream,
                                           @GloopParameter(allowNull = false, defaultValue = "true") boolean startOnCreate) throws IntegratePackageException {
        GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc(
                ESB_PACKAGES
        );
        GloopModel packages = (GloopModel) outputModel.get("integratePackages");
        // Same as the file overload, but reads the package from a stream.
        List<GloopModel> results = packageManager.importPackage(inputStream, startOnCreate).stream().map(c -> {
            GloopModel m = new GloopModel("integratePackage");
            m.setValue(c);
            return m;
        }).collect(Collectors.toList());
        packages.setValue(results);
        return outputModel;
    }

    @GloopComment("Validates the endpoint, throwing an exception if the endpoint is invalid")
    public static void validateEndpoint(@GloopParameter(allowNull = false) String packageName,
                                        @GloopObjectParameter("endpoint#io.toro.integrate.package.Endpoint::false{\n}")
                                        GloopModel endpoint) {
        // The endpoint model is converted before the package lookup, so a model that fails to
        // convert fails before any service is touched.
        Endpoint ep = endpoint.getValue(Endpoint.class);
        // Each endpoint method resolves the service from the package object the manager returns
        // for the name, rather than passing the name itself.
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.validateEndpoint(ep);
    }

    @GloopComment("Saves the endpoint to the package with the given name")
    public static void saveEndpoint(@GloopParameter(allowNull = false) String packageName,
                                    @GloopObjectParameter("endpoint#io.toro.integrate.package.Endpoint::false{\n}")
                                    GloopModel endpoint) {
        // Same conversion and lookup as validateEndpoint; validation is its own method, so saving
        // does not call it here.
        Endpoint ep = endpoint.getValue(Endpoint.class);
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        service.saveEndpoint(ep);
    }

    @GloopComment("Starts the endpoint")
    public static void startEndpoint(@GloopParameter(allowNull = false) String packageName,
                                     @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        // Starts the endpoint by name only; the endpoint must already be known to the service.
        service.startEndpoint(endpointName);
    }

    @GloopComment("Enables the endpoint")
    public static void enableEndpoint(@GloopParameter(allowNull = false) String packageName,
                                      @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        // A missing endpoint stops the method with a runtime exception that names both the
        // endpoint and the package, before anything is saved.
        Endpoint found = service.getEndpoint(endpointName).orElseThrow(() ->
            new ToroRuntimeException("No such endpoint named '" + endpointName + "' found under package '" + packageName + "'")
        );
        // Seeds a builder with the stored endpoint, sets only the enabled flag, and saves the
        // result; this method never calls startEndpoint.
        service.saveEndpoint(EndpointImpl.builder(found)
                .enabled(true)
                .build());
    }

    @GloopComment("Disables the endpoint")
    public static void disableEndpoint(@GloopParameter(allowNull = false) String packageName,
                                       @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        // Fails the same way as enableEndpoint when the name is not found in the package.
        Endpoint found = service.getEndpoint(endpointName).orElseThrow(() ->
                new ToroRuntimeException("No such endpoint named '" + endpointName + "' found under package '" + packageName + "'")
        );
        // Saves a copy with the enabled flag cleared; stopEndpoint is not called here, so stopping
        // is a separate call.
        service.saveEndpoint(EndpointImpl.builder(found)
                .enabled(false)
                .build());
    }

    @GloopComment("Stops the endpoint")
    public static void stopEndpoint(@GloopParameter(allowNull = false) String packageName,
                                    @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        // Stops the endpoint by name through the package's service; enabled state is not changed
        // here.
        service.stopEndpoint(endpointName);
    }

    @GloopComment("Deletes the endpoint")
    public static void deleteEndpoint(@GloopParameter(allowNull = false) String packageName,
                                      @GloopParameter(allowNull = false) String endpointName) {
        EndpointService service = endpointServiceProvider.getEndpointService(packageManager.getPackage(packageName));
        // Deletes by name through the package's service, with no lookup first, so a missing name
        // is handled by the service alone.
        service.deleteEndpoint(endpointName);
    }

}
