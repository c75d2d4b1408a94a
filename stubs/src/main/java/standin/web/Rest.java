// Stand-in for the host (not the real API): the host's part for rest modules. A call to
// /rest/<path>/<version>/... goes to the @Path class in the module's packages whose annotated
// method matches the rest of the path and the HTTP method; the class is made per call with
// constructor injection, @QueryParam and @FormParam come from the request, and the Response (or
// the error of a thrown exception, as status 500) is written to the response.
package standin.web;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.ws.rs.FormParam;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.w3c.dom.Element;

import standin.Host;
import standin.HostPlugin;

final class Rest {

    private Rest() {
    }

    static void serve(Host host, String path, MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        for (Web.Module module : Web.modules(host, "rest")) {
            String prefix = module.element.getAttribute("path");
            for (String version : new String[] {module.element.getAttribute("version"), "latest"}) {
                String base = prefix + "/" + version;
                if (path.startsWith(base + "/")) {
                    String rest = normal(path.substring(base.length()));
                    for (Class<?> resource : resources(module)) {
                        for (Method method : resource.getMethods()) {
                            javax.ws.rs.Path sub = method.getAnnotation(javax.ws.rs.Path.class);
                            // Paths are compared as plain strings, so a template such as {id}
                            // matches only that literal text, unlike JAX-RS, which binds it to a
                            // @PathParam that this stub never reads.
                            String full = normal(resource.getAnnotation(javax.ws.rs.Path.class).value()) + (sub == null ? "" : normal(sub.value()));
                            if (full.equals(rest) && request.getMethod().equals(httpMethod(method))) {
                                call(module, resource, method, request, response);
                                return;
                            }
                        }
                    }
                }
            }
        }
        response.sendError(404, "No resource at /rest" + path);
    }

    private static void call(Web.Module module, Class<?> resource, Method method, MockHttpServletRequest request,
            MockHttpServletResponse response) throws Exception {
        Object[] args = new Object[method.getParameterCount()];
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof QueryParam) {
                    // The raw String is passed as it is, unlike JAX-RS, which converts it to the
                    // parameter's type and applies @DefaultValue.
                    args[i] = request.getParameter(((QueryParam) annotation).value());
                } else if (annotation instanceof FormParam) {
                    args[i] = request.getParameter(((FormParam) annotation).value());
                }
            }
        }
        Object result;
        try {
            result = module.run(() -> method.invoke(module.plugin.create(resource), args));
        } catch (InvocationTargetException e) {
            response.setStatus(500);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().write(String.valueOf(e.getCause().getMessage()));
            return;
        }
        Produces produces = method.getAnnotation(Produces.class);
        response.setContentType((produces == null ? "application/json" : produces.value()[0]) + ";charset=UTF-8");
        Object entity = result;
        if (result instanceof Response) {
            response.setStatus(((Response) result).getStatus());
            entity = ((Response) result).getEntity();
        }
        if (entity != null) {
            response.getWriter().write(entity.toString());
        }
    }

    private static String httpMethod(Method method) {
        for (Annotation annotation : method.getAnnotations()) {
            HttpMethod http = annotation.annotationType().getAnnotation(HttpMethod.class);
            if (http != null) {
                return http.value();
            }
        }
        return null;
    }

    private static String normal(String path) {
        String p = path.startsWith("/") ? path : "/" + path;
        return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    /** The @Path classes in the packages the module names, found in the plug-in's own jar or folder. */
    private static List<Class<?>> resources(Web.Module module) throws Exception {
        Path location = Paths.get(((URLClassLoader) module.plugin.getClassLoader()).getURLs()[0].toURI());
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(location)) {
            try (Stream<Path> files = Files.walk(location)) {
                files.forEach(file -> names.add(location.relativize(file).toString().replace(File.separatorChar, '/')));
            }
        } else {
            try (JarFile jar = new JarFile(location.toFile())) {
                jar.stream().map(JarEntry::getName).forEach(names::add);
            }
        }
        List<Class<?>> list = new ArrayList<>();
        for (Element element : HostPlugin.children(module.element, "package")) {
            String folder = element.getTextContent().trim().replace('.', '/') + "/";
            for (String name : names) {
                String file = name.startsWith(folder) ? name.substring(folder.length()) : "";
                if (file.endsWith(".class") && !file.contains("/") && !file.contains("$")) {
                    Class<?> type = module.load(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                    if (type.isAnnotationPresent(javax.ws.rs.Path.class)) {
                        list.add(type);
                    }
                }
            }
        }
        return list;
    }
}
