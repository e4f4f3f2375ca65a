package io.toro.integrate.core.http;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.AntPathMatcher;

/**
 * Helpers for HTTP requests handled by the program.
 */
public final class ESBHTTPUtils {

    /** Request attributes set by Spring MVC's handler mappings (HandlerMapping's constants). */
    private static final String PATH_WITHIN_MAPPING = "org.springframework.web.servlet.HandlerMapping.pathWithinHandlerMapping";
    private static final String BEST_MATCHING_PATTERN = "org.springframework.web.servlet.HandlerMapping.bestMatchingPattern";

    /** Compiled URL templates: each compile makes a new class, so a template is compiled once. */
    private static final Map<String, Template> TEMPLATES = new ConcurrentHashMap<>();

    private ESBHTTPUtils() {
    }

    /**
     * Returns the part of the request's path not used to match its mapping: what the mapping's pattern leaves
     * when Spring MVC matched it, else the servlet's path info, without the leading slash.
     *
     * @param request the request
     * @return the unmatched part of the path, empty when there is none
     */
    public static String getOriginalPath(HttpServletRequest request) {
        Object pattern = request.getAttribute(BEST_MATCHING_PATTERN);
        Object path = request.getAttribute(PATH_WITHIN_MAPPING);
        if (pattern != null && path != null) {
            return new AntPathMatcher().extractPathWithinPattern(pattern.toString(), path.toString());
        }
        String pathInfo = request.getPathInfo();
        return pathInfo == null ? "" : pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
    }

    /**
     * Evaluates a Groovy template, e.g. {@code 'http://internal-$serverName/$matchingPath?$queryString'}, with
     * the request's values (request, scheme, serverName, serverPort, method, contextPath, servletPath, pathInfo,
     * requestURI, queryString, matchingPath) and the entries of state.
     *
     * @param request the request
     * @param urlTemplate the Groovy template
     * @param state more variables, may be null
     * @return the evaluated template
     * @throws Exception when the template does not compile or evaluate
     */
    public static String convertUrl(HttpServletRequest request, String urlTemplate, Map state) throws Exception {
        Map<Object, Object> binding = new HashMap<>();
        binding.put("request", request);
        binding.put("scheme", request.getScheme());
        binding.put("serverName", request.getServerName());
        binding.put("serverPort", request.getServerPort());
        binding.put("method", request.getMethod());
        binding.put("contextPath", request.getContextPath());
        binding.put("servletPath", request.getServletPath());
        binding.put("pathInfo", request.getPathInfo() == null ? "" : request.getPathInfo());
        binding.put("requestURI", request.getRequestURI());
        binding.put("queryString", request.getQueryString() == null ? "" : request.getQueryString());
        binding.put("matchingPath", getOriginalPath(request));
        if (state != null) {
            binding.putAll(state);
        }
        Template template = TEMPLATES.get(urlTemplate);
        if (template == null) {
            template = new SimpleTemplateEngine().createTemplate(urlTemplate);
            TEMPLATES.put(urlTemplate, template);
        }
        return template.make(binding).toString();
    }
}
