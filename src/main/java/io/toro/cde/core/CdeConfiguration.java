/*
 * Wires the CDE beans in dependency order: the H2 data source feeds the Hibernate session factory,
 * which backs the transaction manager and the three Hibernate repositories. The repositories feed
 * the page, script and note services, while widgets use an in-memory repository. Spring resolves
 * each method parameter to the bean of that type, or of that name where several share a type.
 * @EnableTransactionManagement makes the @Transactional meta-annotation inside @CdeTransactional
 * take effect on the services.
 */
package io.toro.cde.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.zaxxer.hikari.HikariDataSource;

import io.toro.cde.annotation.CdeTransactional;
import io.toro.cde.core.page.HibernatePageRepository;
import io.toro.cde.core.page.Page;
import io.toro.cde.core.page.PageRepository;
import io.toro.cde.core.page.PageService;
import io.toro.cde.core.page.PageServiceImpl;
import io.toro.cde.core.page.note.HibernateNoteRepository;
import io.toro.cde.core.page.note.Note;
import io.toro.cde.core.page.note.NoteService;
import io.toro.cde.core.page.note.NoteServiceImpl;
import io.toro.cde.core.processor.Compiler;
import io.toro.cde.core.processor.CompilerManager;
import io.toro.cde.core.processor.MarkdownCompiler;
import io.toro.cde.core.script.HibernateScriptRepository;
import io.toro.cde.core.script.Script;
import io.toro.cde.core.script.ScriptRepository;
import io.toro.cde.core.script.ScriptService;
import io.toro.cde.core.script.ScriptServiceImpl;
import io.toro.cde.core.settings.SettingsRepository;
import io.toro.cde.core.settings.SettingsService;
import io.toro.cde.core.widget.InMemoryWidgetRepository;
import io.toro.cde.core.widget.WidgetRepository;
import io.toro.cde.core.widget.WidgetService;
import io.toro.cde.core.widget.WidgetServiceImpl;
import io.toro.integrate.core.util.ESBUtils;

import java.io.File;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The CDE beans: pages, scripts and notes in an H2 database under the home's data folder, widgets
 * in memory, the services over them, the object mapper with {@link CdeModule}, the compilers and
 * the settings.
 */
@Configuration
@EnableTransactionManagement
public class CdeConfiguration {

    @Bean
    public DataSource cdeDataSource() {
        // Fails startup with an IllegalStateException when the home is unset, rather than building
        // a database path from a null home.
        Preconditions.checkState(ESBUtils.getHome() != null, "toroesb.home is not set");
        final HikariDataSource dataSource = new HikariDataSource();
        // An embedded file database at an absolute path; H2 creates the files on first connection
        // and adds its own extension to this base name.
        dataSource.setJdbcUrl("jdbc:h2:file:" + new File(ESBUtils.getHomeFile("data"), "cde").getAbsolutePath());
        return dataSource;
    }

    @Bean
    public LocalSessionFactoryBean cdeSessionFactory(DataSource cdeDataSource) {
        final LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(cdeDataSource);
        // Only these three entities are mapped; widgets never reach the database.
        sessionFactory.setAnnotatedClasses(Page.class, Script.class, Note.class);
        final Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // "update" makes Hibernate create missing tables and columns at startup to match the
        // entities without dropping existing data, including the unique constraints on page name
        // and path.
        properties.setProperty("hibernate.hbm2ddl.auto", "update");
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean(name = CdeTransactional.TRANSACTION_MANAGER)
    public HibernateTransactionManager cdeTransactionManager(SessionFactory cdeSessionFactory) {
        return new HibernateTransactionManager(cdeSessionFactory);
    }

    @Bean
    public PageRepository pageRepository(SessionFactory cdeSessionFactory) {
        final HibernatePageRepository repository = new HibernatePageRepository();
        repository.setSessionFactory(cdeSessionFactory);
        return repository;
    }

    @Bean
    public ScriptRepository scriptRepository(SessionFactory cdeSessionFactory) {
        final HibernateScriptRepository repository = new HibernateScriptRepository();
        repository.setSessionFactory(cdeSessionFactory);
        return repository;
    }

    /**
     * Declared as the concrete class because there is no note repository interface, and
     * noteService asks for this type.
     */
    @Bean
    public HibernateNoteRepository noteRepository(SessionFactory cdeSessionFactory) {
        final HibernateNoteRepository repository = new HibernateNoteRepository();
        repository.setSessionFactory(cdeSessionFactory);
        return repository;
    }

    @Bean
    public WidgetRepository widgetRepository() {
        return new InMemoryWidgetRepository();
    }

    @Bean
    public NoteService noteService(HibernateNoteRepository noteRepository) {
        return new NoteServiceImpl(noteRepository);
    }

    /**
     * Page saving needs the note service, so Spring builds the note beans before this one.
     */
    @Bean
    public PageService pageService(PageRepository pageRepository, NoteService noteService) {
        return new PageServiceImpl(pageRepository, noteService);
    }

    @Bean
    public ScriptService scriptService(ScriptRepository scriptRepository) {
        return new ScriptServiceImpl(scriptRepository);
    }

    @Bean
    public WidgetService widgetService(WidgetRepository widgetRepository) {
        return new WidgetServiceImpl(widgetRepository);
    }

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    @Bean
    public CdeModule cdeModule() {
        return new CdeModule();
    }

    @Bean
    public MarkdownCompiler markdownCompiler() {
        return new MarkdownCompiler();
    }

    /**
     * Spring injects every Compiler bean in the context, markdownCompiler included, so a new
     * compiler only needs its own bean method.
     */
    @Bean
    public CompilerManager compilerManager(List<Compiler> compilers) {
        return new CompilerManager(compilers);
    }

    @Bean
    public SettingsRepository settingsRepository() {
        return new SettingsRepository();
    }

    @Bean
    public SettingsService settingsService(SettingsRepository settingsRepository) {
        return new SettingsService(settingsRepository);
    }
}
