package io.toro.integrate.core.util;

import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.parsing.CompositeComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DefaultNamespaceHandlerResolver;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.beans.factory.xml.XmlReaderContext;
import org.springframework.context.annotation.AnnotationConfigBeanDefinitionParser;
import org.springframework.context.annotation.ComponentScanBeanDefinitionParser;
import org.springframework.context.config.ContextNamespaceHandler;
import org.springframework.core.env.Environment;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.ResourceLoader;
import org.w3c.dom.Element;

/**
 * This class contains utility methods for interacting with {@link BeanDefinitionRegistry}
 */
public final class BeanDefinitionRegistries {

  /**
   * Parses one or more XML files supplied by the caller through the <code>xmlConfigs</code> argument.
   * Returns a {@link BeanDefinitionRegistry} instance for accessing the parsed XML content
   *
   * @param xmlConfigs     an array of XML files to supply to the internal XMLReader
   * @param resourceLoader an instance of {@link ResourceLoader}. Its ClassLoader is used to resolve Namespace handlers
   *                       declared in META-INF/spring.handlers
   * @param environment    an instance of {@link Environment}. Optional. An instance of {@link StandardEnvironment} will be provided by default
   *                       if the caller does not supply the environment
   * @return a {@link BeanDefinitionRegistry} instance for accessing the parsed XML content. You may safely cast the instance to an instance of
   * {@link DefaultListableBeanFactory} if you need access to the {@link org.springframework.beans.factory.BeanFactory} bean
   */
  public static BeanDefinitionRegistry fromXML(String[] xmlConfigs, ResourceLoader resourceLoader, Environment environment) {
    if (environment == null) {
      environment = new StandardEnvironment();
    }
    BeanDefinitionRegistry beanDefRegistry = new DefaultListableBeanFactory ();
    XmlBeanDefinitionReader beanDefnReader = new XmlBeanDefinitionReader(beanDefRegistry);

    beanDefnReader.setNamespaceHandlerResolver(new CustomNamespaceHandlerResolver(resourceLoader.getClassLoader()));
    beanDefnReader.setResourceLoader(resourceLoader);
    beanDefnReader.setEnvironment(environment);
    beanDefnReader.loadBeanDefinitions(xmlConfigs);
    return beanDefRegistry;
  }

  /**
   * A custom {@link NamespaceHandler} resolver which provides custom implementation to return
   * {@link NamespaceHandler} instances for specific namespace ids.
   */
  private static class CustomNamespaceHandlerResolver extends DefaultNamespaceHandlerResolver {
    public CustomNamespaceHandlerResolver(ClassLoader classLoader) {
      super(classLoader);
    }

    /**
     * Locate the NamespaceHandler for the supplied <code>namespaceUri</code> via this
     * {@link CustomNamespaceHandlerResolver} delegating to the supplied super class
     *
     * @param namespaceUri the relevant namespace  string
     * @return the located {@link NamespaceHandler} (may be null)
     */
    @Override
    public NamespaceHandler resolve(String namespaceUri) {
      NamespaceHandler namespace = super.resolve(namespaceUri);
      if (namespace != null && ContextNamespaceHandler.class == namespace.getClass()) {
        CustomContextNamespaceHandler context = new CustomContextNamespaceHandler();
        context.init();
        return context;
      }

      return namespace;
    }
  }

  /**
   * {@link ContextNamespaceHandler} implementation customized to handle Spring Namespaces
   */
  private static class CustomContextNamespaceHandler extends ContextNamespaceHandler {

    @Override
    public void init() {
      registerBeanDefinitionParser("annotation-config", new AnnotationConfigBeanDefinitionParser());
      registerBeanDefinitionParser("component-scan", new ComponentScanParser());
    }
  }

  /**
   * Custom {@link ComponentScanBeanDefinitionParser} which overrides the <code>protected</code> method
   * {@link #registerComponents} and invoked by superclass to complete the scanning of files provided in
   * the XML configuration.
   */
  private static class ComponentScanParser extends ComponentScanBeanDefinitionParser {

    @Override
    protected void registerComponents (XmlReaderContext readerContext, Set<BeanDefinitionHolder> beanDefinitions, Element element) {

      Object source = readerContext.extractSource (element);
      CompositeComponentDefinition compositeDef = new CompositeComponentDefinition (element.getTagName (), source);

      beanDefinitions.forEach (beanDefHolder -> compositeDef.addNestedComponent (new BeanComponentDefinition (beanDefHolder)));

      readerContext.fireComponentRegistered (compositeDef);
    }

  }
}
