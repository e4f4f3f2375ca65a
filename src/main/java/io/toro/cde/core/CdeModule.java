/*
 * Jackson module that, once Spring has supplied the application context, adds a Widget serializer
 * and a Filter deserializer obtained through that context, and unless turned off registers itself
 * with every ObjectMapper bean visible from the context and its ancestors. setApplicationContext
 * must run before afterPropertiesSet, which adds serializers, then deserializers, then
 * self-registers, so each mapper receives the module with both already added.
 */
package io.toro.cde.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import io.toro.cde.core.common.Filter;
import io.toro.cde.core.widget.Widget;
import io.toro.cde.core.widget.WidgetStdSerializer;
import io.toro.cde.web.method.JsonStringToQueryFilter;

import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This module binds all serializers and deserializers to use CDE data formats.
 */
public class CdeModule extends SimpleModule implements ApplicationContextAware, InitializingBean {
    private static final long serialVersionUID = 4724059556619696844L;

    private ApplicationContext applicationContext;
    /**
     * Defaults to true and is read only inside afterPropertiesSet, so changing it through the
     * setter afterwards has no effect.
     */
    private boolean autoRegister = true;

    public CdeModule() {
    }

    public CdeModule(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Guards every later step, since all three depend on the context being set.
        Preconditions.checkState(applicationContext != null, "BeanFactory must be set");
        registerSerializers();
        registerDeserializers();

        if (autoRegister) {
            selfRegister();
        }
    }

    /**
     * @param autoRegister Whether to automatically register this module with any
     * {@link com.fasterxml.jackson.databind.ObjectMapper} instances this module detects in the associated
     * {@link org.springframework.context.ApplicationContext}
     */
    public void setAutoRegister(boolean autoRegister) {
        this.autoRegister = autoRegister;
    }

    protected void registerSerializers() {
        final AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();

        // createBean builds and autowires a fresh serializer instance instead of looking up an
        // existing bean.
        final WidgetStdSerializer widgetSerializer = factory.createBean(WidgetStdSerializer.class);
        addSerializer(Widget.class, widgetSerializer);
    }

    protected void registerDeserializers() {
        final AutowireCapableBeanFactory factory = applicationContext.getAutowireCapableBeanFactory();

        final Map<String, JsonStringToQueryFilter> jsonQueryFilters
            = applicationContext.getBeansOfType(JsonStringToQueryFilter.class);
        /*
            If Spring Context was adjusted to use @Bean method to register it -> use this instance.
            Otherwise -> create new one using Autowiring facility.
         */
        final JsonStringToQueryFilter jsonQueryFilter = Iterables.getFirst(
            jsonQueryFilters.values(),
            factory.createBean(JsonStringToQueryFilter.class)
        );
        addDeserializer(Filter.class, jsonQueryFilter);
    }

    protected void selfRegister() {
        Preconditions.checkState(applicationContext != null, "Cannot register with null application context");
        final Map<String, ObjectMapper> objectMappers =
                BeanFactoryUtils.beansOfTypeIncludingAncestors(applicationContext, ObjectMapper.class);
        // Includes mappers defined in ancestor contexts, and each one gets this same module
        // instance.
        for (ObjectMapper objectMapper : objectMappers.values()) {
            objectMapper.registerModule(this);
        }
    }
}
