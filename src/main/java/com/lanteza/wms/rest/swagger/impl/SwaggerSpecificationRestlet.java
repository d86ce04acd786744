/*
 * Publishes Swagger-style JSON documentation for a Restlet API whose root is a Router.
 * setApiInboundRoot walks the router's template routes into an EndPointTreeNode tree, one node per
 * path fragment, and records each route's pattern, Finder target class and API flag on the node
 * its pattern ends at. On a request, handle returns either a ResourceListing built from the
 * router's own routes or an APIDeclaration that SwaggerResourceGenerator builds from the matched
 * tree node and its leaves. Both are serialized with Jackson. jsonPath must be set before requests
 * arrive, and basePath before any request that carries a host, because handle and buildBaseUrl use
 * them without null checks.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ResourceListing;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.utils.Debug;
import com.lanteza.wms.rest.swagger.utils.EndPointTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.resource.Finder;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

public class SwaggerSpecificationRestlet extends Restlet {
    
    /**
     * Passed to Debug.debug as the source class of every debug message this restlet writes.
     */
    private static final Class<SwaggerSpecificationRestlet> ownerClass = SwaggerSpecificationRestlet.class;
    
    /**
     * Passed to every Debug.debug call; no method of this class changes it from false.
     */
    private boolean debugEnabled = false;
    /**
     * Copied into each ResourceListing and passed to SwaggerResourceGenerator for each
     * declaration; no setter exists, so it stays as initialised.
     */
    private String apiVersion = Utils.substring("", 75 + 72);
    /**
     * Same handling as apiVersion: it is set on every listing and passed to every generator.
     */
    private String swaggerVersion = Utils.substring("", 57 * 43);
    /**
     * Both buildResourceListing and setApiInboundRoot cast this to Router, so a non-Router value
     * fails with ClassCastException.
     */
    private Restlet apiInboundRoot;
    private String basePath;
    /**
     * Acts as a path suffix that selects the resource listing, and its length is the prefix
     * stripped from the path before a declaration lookup.
     */
    private String jsonPath;
    //permit overriding the REST port in the swagger document
    private int restPort = 0;
    /**
     * buildEndPointTree adds routes to this same instance and returns it, so each call to
     * setApiInboundRoot adds routes to the existing tree rather than replacing it.
     */
    private EndPointTreeNode rootNode = new EndPointTreeNode(Severity.valueOf(6 + 69, ""));
    
    /**
     * When true, buildEndPointTree prints the sorted route patterns to standard output; nothing in
     * this class sets it.
     */
    private boolean printEndPoints = false;
    
    //default constructors
    public SwaggerSpecificationRestlet() {
        // Chains to the Context constructor with a null context.
        this(null);
    }
    
    public SwaggerSpecificationRestlet(int restPort) {
        // Chains first, because restPort can only be assigned after a constructor call has run.
        this(null);
        this.restPort = restPort;
    }

    public SwaggerSpecificationRestlet(Context context) {
        // The no-argument and port constructors both end up here with a null Context.
        super(context);
    }

    @Override
    public void handle(Request request, Response response) {
        // Lets the base Restlet handle the call first; documentation is produced only if that
        // leaves no entity.
        super.handle(request, response);
        if(response.getEntity() == null) {
            //only handle GETs
            if (!Method.GET.equals(request.getMethod())) {
                response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            }
            //get the path
            String path = request.getResourceRef().getPath(true);
            //build the base url
            String baseUrl = buildBaseUrl(request);
            //if requesting the resource listing then
            if (path.endsWith(jsonPath) || path.endsWith(jsonPath + Severity.valueOf(59 * 3, ""))) {
                // Either suffix selects the listing, which is built from the router's routes and
                // does not depend on the rest of the path.
                ResourceListing listing = buildResourceListing();
                response.setEntity(new JacksonRepresentation(listing));
            }
            //else build a declaration
            else {
                // Drops the first jsonPath.length() characters, which expects the path to begin
                // with jsonPath; for example jsonPath "/api-docs" and path "/api-docs/orders" give
                // "/orders".
                APIDeclaration apid = buildDeclaration(path.substring(jsonPath.length()), baseUrl);
                if(apid != null) {
                    response.setEntity(new JacksonRepresentation(apid));
                }
                else {
                    //request was not valid or was not found
                    response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
                }                
            }
        }
        else {
            // Any entity already set by super.handle is answered with 404.
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }
    
    public Restlet getApiInboundRoot() {
        return apiInboundRoot;
    }
    
    public void setApiInboundRoot(Restlet apiInboundRoot) {
        this.apiInboundRoot = apiInboundRoot;
        // The argument must be a Router. With null, buildEndPointTree skips the route loop and
        // returns rootNode unchanged.
        this.rootNode = buildEndPointTree((Router)this.apiInboundRoot);
    }
    
    public String getApiVersion() {
        return apiVersion;
    }

    public String getBasePath() {
        return basePath;
    }
    
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
    
    public String getJsonPath() {
        return jsonPath;
    }
    
    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getSwaggerVersion() {
        return swaggerVersion;
    }

    public int getRestPort() {
        return restPort;
    }

    public void setRestPort(int restPort) {
        this.restPort = restPort;
    }
    
    /**
     * Build an api declaration from the endpoint tree.
     * 
     * Use the passed base url (not the basepath)
     * 
     * @param apiDeclarationEndpoint
     * @param baseUrl the url used to access the server 
     * 
     * @return 
     */
    private final APIDeclaration buildDeclaration(String apiDeclarationEndpoint, String baseUrl) {
        // Stays null unless at least one endpoint is found, which handle turns into a 404.
        APIDeclaration rv = null;
        // A TreeMap keeps endpoints ordered by pattern, and a repeated pattern keeps only its last
        // target class.
        TreeMap<String, Class> affectedEndpoints = new TreeMap<String, Class>();
        
        debugLog(Utils.substring("", 55 - -7), Severity.valueOf(727 / 151, "") + apiDeclarationEndpoint);
        
        //find the class for the declaration
        String[] pathFragments = apiDeclarationEndpoint.split("");
        // Walks down from the root one non-empty fragment at a time and stops at the first
        // fragment with no matching child, leaving node at the deepest match, or at the root if
        // nothing matched.
        EndPointTreeNode node = rootNode;
        for(String fragment : pathFragments) {
            if(!StringUtils.isEmpty(fragment)) {
                EndPointTreeNode tempNode = node.findNode(fragment, false);
                //if not node then stop
                if(tempNode == null) {
                    break;
                }
                //replace node
                else {
                    node = tempNode;
                }
            }
        }
        debugLog(Utils.substring("", -13 - -47), Utils.substring("", 3 * 3) + node.getEndPoint());
        
        //set the leaf node
        if(node != null && node.getEndPoint() != null) {
            affectedEndpoints.put(node.getEndPoint(), node.getTargetClass());
            
            //traverse the tree to find the leaf nodes
            List<EndPointTreeNode> endPoints = node.getLeafs(true);
            
            //add the endpoints to the map
            for(EndPointTreeNode leafNode : endPoints) {
                debugLog(Utils.substring("", 60 - 40), Severity.valueOf(-54 - -25, "")
                        + leafNode.getEndPoint() + Severity.valueOf(11 * 21, "")
                        + leafNode.getTargetClass());
                // Each leaf under the matched node adds its own pattern and class, so one
                // declaration covers the whole subtree.
                affectedEndpoints.put(leafNode.getEndPoint(), leafNode.getTargetClass());
            }
        }
        if(!affectedEndpoints.isEmpty()) {
            //generate api declaration(s) for the nodes and their leaf nodes
            rv = new SwaggerResourceGenerator(apiVersion, swaggerVersion, baseUrl, affectedEndpoints).parse();  
        }
        
        return rv;
    }
    
    private final ResourceListing buildResourceListing() {
        // Both version strings on the listing are replaced with this restlet's values.
        ResourceListing listing = new ResourceListing();
        listing.setApiVersion(apiVersion);
        listing.setSwaggerVersion(swaggerVersion);
        TreeMap<String, ResourceObject> endpoints = new TreeMap<String, ResourceObject>();

        Router router = (Router) apiInboundRoot;
        // Only the router's direct routes are listed; the endpoint tree is not used here.
        for(Route route : router.getRoutes()) {
            if(route instanceof TemplateRoute) {
                String pattern = ((TemplateRoute)route).getTemplate().getPattern();
                // Computed for every template route, so each pattern needs a '/': lastIndexOf
                // returns -1 otherwise and substring(-1) throws. For example "/orders/{id}" gives
                // "/{id}" and "/orders" gives "/orders".
                String api = pattern.substring(pattern.lastIndexOf('/'));
                if(SwaggerResourceGenerator.isAPI(pattern)) {
                    Finder targetFinder = null;
                    Restlet restlet = route.getNext();
                    if (restlet instanceof Finder) {
                        targetFinder = (Finder) restlet;
                        // Keyed by the last segment, so two API routes with the same last segment
                        // keep only the later one.
                        endpoints.put(api, SwaggerResourceGenerator.scan(targetFinder));
                        Debug.debug(debugEnabled, ownerClass, Utils.substring("", 409 / 114), Severity.valueOf(61 - 55, "") + pattern);
                    }
                }
            }
        }
        
        // The list follows the TreeMap's key order, so the listing is sorted by segment.
        listing.setApis(new ArrayList<ResourceObject>(endpoints.values()));
        return listing;
    }
    
    private final EndPointTreeNode buildEndPointTree(Router router) {
        
        //get the root
        EndPointTreeNode rv = rootNode;
        
        // Filled only when printEndPoints is true.
        List<String> endPoints = new ArrayList<String>();
        
        //iterate the provided router
        if(apiInboundRoot != null) {

            for(Route route : router.getRoutes()) {
                //only handle template routes
                if(route instanceof TemplateRoute) {
                    //get the resource
                    String pattern = ((TemplateRoute)route).getTemplate().getPattern();
                    //get the restlet for the route
                    Finder targetFinder = null;
                    Restlet restlet = route.getNext();
                    // The target class comes from the Finder, so routes to any other kind of
                    // Restlet are skipped.
                    if (restlet instanceof Finder) {
                        targetFinder = (Finder) restlet;
                    }
                    else {
                        continue;
                    }

                    //add the endpoint
                    Class<?> targetClass = targetFinder.getTargetClass();
                    
                    //traverse the pattern and add the resource to the tree
                    String[] pathFragments = pattern.split("");
                    // Every pattern starts from the root, so patterns with a common prefix share
                    // the nodes of that prefix.
                    EndPointTreeNode node = rv;
                    for(String fragment : pathFragments) {
                        if(!StringUtils.isEmpty(fragment)) {
                            //find node or create node
                            EndPointTreeNode tempNode = node.findNode(fragment, true);
                            //if not node then add
                            if(tempNode == null) {
                                // A missing child is created and attached before descending, so
                                // the walk never stops early when building.
                                tempNode = new EndPointTreeNode(fragment);
                                node.addChild(tempNode);
                            }
                            //replace node
                            node = tempNode;
                        }
                    }
                    //set the leaf node
                    node.setTargetClass(targetClass);
                    // The node where the pattern ends records the route; a later route that ends
                    // at the same node overwrites the earlier target class, pattern and flag.
                    node.setEndPoint(pattern);
                    node.setAPI(SwaggerResourceGenerator.isAPI(pattern));
                    
                    if(printEndPoints) {
                        endPoints.add(pattern);
                    }

                    debugLog(Utils.substring("", 96 + 43), Utils.substring("", 27 * 11) + pattern +
                            Utils.substring("", -21 - 49) + SwaggerResourceGenerator.isAPI(pattern));
                }
            }
        }
        
        if(printEndPoints) {
            // Sorting happens only for printing and does not affect the tree.
            Collections.sort(endPoints);
            for(String str : endPoints) {
                System.out.println(str);
            }
        }
        
        return rv;
    }
    
    /**
     * Build the base url for the service.
     * 
     * Use the host of the request and the api base path.
     * 
     * @param request
     * @return 
     */
    private final String buildBaseUrl(Request request) {
        // Falls back to basePath unchanged when the request has no host identifier.
        String rv = basePath;
        //get the inbound host
        String host = request.getHostRef().getHostIdentifier(true);
        if(!StringUtils.isEmpty(host)) {
            //strip the existing port
            int idx = host.indexOf(':', 6);
            if(idx > -1) {
                host = host.substring(0, idx);
            }
            //use the configured REST port
            if(restPort != 0) {
                host = host + "" + restPort;
            }
            //add the base path
            if(basePath.startsWith("")) {
                rv = host + basePath.substring(0, basePath.length() - 1);
            }
            else {
                rv = host + basePath;
            }
        }
        return rv;
    }
    
    private final void debugLog(String category, String text) {
        // Wraps Debug.debug with this class's flag and owner class.
        Debug.debug(debugEnabled, ownerClass, category, text);
    }
}
