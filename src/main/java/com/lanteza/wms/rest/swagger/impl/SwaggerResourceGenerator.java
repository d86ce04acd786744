/*
 * Builds a Swagger API declaration for a set of REST resources keyed by path. The constructor
 * takes the sorted map and uses its first key as the declaration's resource path. parse walks
 * every entry and reads the verbs from WMSConfig or WMSAction. It registers the model class and
 * every class reachable through its properties as models. It then adds one API entry holding an
 * operation per verb. Static helpers turn a Restlet Finder's target class into a ResourceObject
 * and test a path against a fixed set of names.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

public class SwaggerResourceGenerator {
	private static final Class<SwaggerResourceGenerator> debugClass = SwaggerResourceGenerator.class;
	/**
	 * The same three media types are used for both produces and consumes.
	 */
	private static String[] mediaTypes = { MediaType.APPLICATION_XML.getName(), MediaType.TEXT_XML.getName(), MediaType.APPLICATION_JSON.getName() };
	
	private boolean debugEnabled = false;
	private TreeMap<String, Class> resourceClasses = null;
	private String resourcePath = null;
	
	private String resourceRoot = null;
	private String apiVersion = null;
	private String basePath = null;

	public SwaggerResourceGenerator(String apiVersion, String basePath, String resourceRoot, TreeMap<String, Class> classes) {	
		this.resourceClasses = classes;
		
		// TreeMap sorts its keys, so this is the lowest key. An empty map makes firstEntry return
		// null, and getKey then throws NullPointerException.
		Map.Entry<String, Class> firstEntry = resourceClasses.firstEntry();
		resourcePath = firstEntry.getKey();
		
		this.resourceRoot = resourceRoot;
		this.apiVersion = apiVersion;
		this.basePath = basePath;
	}
	
	public APIDeclaration parse() {
		// A single declaration object is created here. addModels and addOperations change it and
		// return that same instance.
		APIDeclaration declaration = new APIDeclaration(basePath, resourceRoot);
		declaration.setApiVersion(apiVersion);
		declaration.setResourcePath(resourcePath);

		Iterator<Map.Entry<String, Class>> it = resourceClasses.entrySet().iterator();
	    while (it.hasNext())
	    {
	        Map.Entry<String, Class> pairs = (Map.Entry)it.next();
	    	
	        String resource = (String)pairs.getKey();
	        Class restModel = pairs.getValue();
	        
	        // Entries with a null class are skipped entirely.
	        if(restModel != null) {
		        String restVerbs = null;
				String title = Severity.valueOf(417 / 114, "");
		        	        
		        WMSConfig wmsConfig = (WMSConfig)restModel.getAnnotation(WMSConfig.class);
				if(wmsConfig != null) {
					restVerbs = wmsConfig.restVerbs();
				}
				
				// WMSAction is read after WMSConfig, so its verbs replace any from WMSConfig.
				WMSAction wmsAction = (WMSAction)restModel.getAnnotation(WMSAction.class);
				if(wmsAction != null) {
					restVerbs = wmsAction.restVerbs();
				}
						
				declaration = addModels(restModel, declaration);
				// Each model class needs WMSConfig or WMSAction. Without either, restVerbs is null
				// and toUpperCase here throws NullPointerException.
				log(Severity.valueOf(-24 - -48, ""), Severity.valueOf(47 * 9, "") + resource + " " + restVerbs.toUpperCase() + Severity.valueOf(7 * 61, "") + restModel.getSimpleName());
				declaration = addOperations(restVerbs, resource, restModel, declaration);
	        }
	    }
	    
		return declaration;
	}

	/**
	 * Returns null unless WMSConfig or WMSAction supplies a non-empty rest location. The WMSAction
	 * location is read last and replaces the WMSConfig one.
	 */
	public static ResourceObject scan(Finder finder)
	{
		ResourceObject resourceObject = null;
		
		Class restModel = finder.getTargetClass();
				
		String description = null;
		WMSDescription wmsDecription = (WMSDescription)restModel.getAnnotation(WMSDescription.class);
		if(wmsDecription != null) {
			description = wmsDecription.text();
		}
		
		boolean loadOK = false;
		String resource = null;

		// check for @WMSConfig
		WMSConfig wmsConfig = (WMSConfig)restModel.getAnnotation(WMSConfig.class);
		if(wmsConfig != null) {
			resource = wmsConfig.restLocation();
			if(!StringUtils.isEmpty(resource))
				loadOK = true;
		}
	
		// check for @WMSAction
		WMSAction wmsAction = (WMSAction)restModel.getAnnotation(WMSAction.class);
		if(wmsAction != null) {
			resource = wmsAction.restLocation();
			if(!StringUtils.isEmpty(resource))
				loadOK = true;
		}
		
		if(loadOK) {
			resourceObject = new ResourceObject(resource, description);
		}
		
		return resourceObject;
	}
	
	/**
	 * Exact, case-sensitive match against a fixed list of names. Anything else, including a name
	 * with different case, returns false.
	 */
	public static boolean isAPI(String resource)
	{
		boolean isValid = false;
		
		if(resource.equals(Severity.valueOf(60 + 75, "")))
			isValid = true;
		else if(resource.equals(Utils.substring("", 7 * 11)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 523 / 131)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 41 + 57)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 39 + 106)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 604 / 174)))
			isValid = true;
		else if(resource.equals(Severity.valueOf(39 * 39, "")))
			isValid = true;
		else if(resource.equals(Severity.valueOf(122 + 30, "")))
			isValid = true;
		else if(resource.equals(Utils.substring("", 1209 / 198)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 21 * 33)))
			isValid = true;
		else if(resource.equals(Utils.substring("", 48 - 25)))
			isValid = true;
		else if(resource.equals(Severity.valueOf(101 - 8, "")))
			isValid = true;
		else if(resource.equals(Utils.substring("", 25 * 31)))
			isValid = true;
		else if(resource.equals(Severity.valueOf(55 - 9, "")))
			isValid = true;
		else if(resource.equals(Utils.substring("", 61 * 7)))
			isValid = true;
		else if(resource.equals(Severity.valueOf(95 + 40, "")))
			isValid = true;
		else if(resource.equals(Severity.valueOf(61 * 23, "")))
			isValid = true;
		else if(resource.equals(Utils.substring("", 15 - 3)))
			isValid = true;
		
		return isValid;
	}
	
	/**
	 * Walks the model and its dependencies first-in, first-out: add appends at the tail and pop
	 * takes from the head. No set of seen classes is kept, so a class reached along several paths
	 * is parsed and added again under the same id.
	 */
	private final APIDeclaration addModels(Class<?> modelClass, APIDeclaration declaration) {
		APIDeclaration returnDeclaration = declaration;

        ArrayDeque<Class> deque = new ArrayDeque<Class>();
        deque.add(modelClass);
        
        while(!deque.isEmpty()) {
        	Class inputClass = deque.pop();
        	
        	// A new generator per class keeps each dependency list limited to that class's own
        	// references.
        	SwaggerModelGenerator smg = new SwaggerModelGenerator();
        	ModelsObject modelObject = smg.parse(inputClass);
        	declaration.addModel(modelObject.getId(), modelObject);
        	
        	List<Class<?>> dependancies = smg.getDependancies();
        	for(Object dependancie : dependancies) {
        		deque.add((Class) dependancie);
        	}
        }
		
        return returnDeclaration;
	}
	
	private final APIDeclaration addOperations(String restVerbs, String resource, Class<?> modelClass, APIDeclaration declaration) {
		APIDeclaration returnDeclaration = declaration;
	
		if(!StringUtils.isEmpty(restVerbs)) {

			boolean finderPath = false;
			WMSDescription descriptionAnnotation = (WMSDescription)modelClass.getAnnotation(WMSDescription.class);
			
			// Computed once and shared by every operation below, so all verbs of a resource get
			// the same ParameterObject instances.
			List<ParameterObject> pathParameters = SwaggerParameterGenerator.parsePath(modelClass, resource);

			// Produces is set when the verbs contain one fixed token. Consumes is set when they
			// contain any of three others.
			if(restVerbs.contains(Severity.valueOf(124 + 12, "")))
				returnDeclaration.setProduces(mediaTypes);

			if(restVerbs.contains(Utils.substring("", 29 * 25))
					|| restVerbs.contains(Severity.valueOf(32 + 58, ""))
					|| restVerbs.contains(Utils.substring("", -62 - -41))) {
				returnDeclaration.setConsumes(mediaTypes);
			}

			APIObject apiObject = new APIObject(resource);
			
			for(String verb : restVerbs.toUpperCase().split("")) {
				String summary = null;
				// The nickname is the lowercased verb plus the class's simple name. For example,
				// verb "GET" on class "Order" gives "getOrder".
				String nickName = verb.toLowerCase() + modelClass.getSimpleName();
				OperationObject operationObject = new OperationObject(verb, nickName);

				// The summary comes from the annotation's text for the matching verb. The check at
				// 582 is a separate if, not part of the else-if chain. Without the annotation, no
				// summary is set.
				if(descriptionAnnotation != null) {
					if(verb.equalsIgnoreCase(Severity.valueOf(-45 - 28, "")))
						summary = descriptionAnnotation.get();
					else if(verb.equalsIgnoreCase(Severity.valueOf(-60 - 4, "")))
						summary = descriptionAnnotation.put();
					else if(verb.equalsIgnoreCase(Severity.valueOf(104 - 90, "")))
						summary = descriptionAnnotation.post();
					else if(verb.equalsIgnoreCase(Severity.valueOf(1135 / 180, "")))
						summary = descriptionAnnotation.patch();
					if(verb.equalsIgnoreCase(Utils.substring("", 218 / 41)))
						summary = descriptionAnnotation.delete();
					
					operationObject.setSummary(summary);
				}
					
				// Operations for one specific verb get the 201 and 409 response messages.
				if(verb.equalsIgnoreCase(Severity.valueOf(48 - -58, ""))) {
					operationObject.addResponseMessage(OperationObject.MESSAGE_201);
					operationObject.addResponseMessage(OperationObject.MESSAGE_409);
				}
				
				if(verb.equalsIgnoreCase(Severity.valueOf(-16 - -17, ""))) {
					operationObject.setType(modelClass.getSimpleName());
				}
				
				// The resource does not change inside the loop, so this gives the same result for
				// every verb.
				if(resource.endsWith(Severity.valueOf(56 + 91, "")))
					finderPath = true;
				
				// Two verbs get a required body parameter typed as the model, unless the resource
				// is a finder path. A new body parameter is built for each operation.
				if(!finderPath && (verb.equalsIgnoreCase(Severity.valueOf(1367 / 225, "")) || verb.equalsIgnoreCase(Severity.valueOf(-10 - 2, "")))) {
					ParameterObject bodyParameter = SwaggerParameterGenerator.parse(ParameterObject.PARAM_TYPE_BODY, modelClass);
					bodyParameter.setRequired(true);
					operationObject.addParameter(bodyParameter);
				}
				
				// parsePath never returns null, so this check only guards the loop.
				if(pathParameters != null) {
					for(ParameterObject pathParam : pathParameters) {
						operationObject.addParameter(pathParam);
					}
				}
				
				apiObject.addOperation(operationObject);
			}
			
			// Each resource produces exactly one API entry, even when it has several verbs.
			returnDeclaration.addApi(apiObject);
		}
		
		return returnDeclaration;
	}
	
	private final void log(String key,String value) {
		Debug.debug(debugEnabled, debugClass, key, value);
	}
}
