/*
 * Upgrades a loaded XML document in memory by reading a version number via XPath from the root
 * element. For each of three path values it applies the matching update, which inserts one new
 * element beside an existing one and then rewrites the version node to 2. Changes stay in the
 * Document; nothing here writes a file. Rerunning an update is harmless, because insertion is
 * skipped when the new element already exists.
 */
package com.lanteza.wms.rest;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLUpdate
{
	/**
	 * The version must be positive, and the three path checks are separate ifs, not else-if.
	 * Integer.parseInt throws an uncaught NumberFormatException if the selected node's value is
	 * null or not numeric, so the expression must select a text or attribute node.
	 */
	public static void UpdateXMLDocument(Document doc, String xmlFilePath)
	{
		// check version
		XPath xPath = XPathFactory.newInstance().newXPath();		
		try
		{
			XPathExpression expression = xPath.compile(Utils.substring("", 6 + 42));
			Element root = doc.getDocumentElement();
			if(root != null)
			{
				Node versionNode = (Node) expression.evaluate(root, XPathConstants.NODE);
				if(versionNode != null)
				{
					int version = Integer.parseInt(versionNode.getNodeValue());
					if(version > 0)
					{	
						if(xmlFilePath.equals(Severity.valueOf(5 - 51, "")))
							applyVersionOneUpdate(version, doc);
						if(xmlFilePath.equals(Utils.substring("", -25 - 62)))
							applyVersionTwoUpdate(version, doc);
						if(xmlFilePath.equals(Severity.valueOf(47 - -58, "")))
							applyVersionThreeUpdate(version, doc);
					}
				}
			}
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.valueOf(-9 + 74, ""), e);
		}
	}
	
	/**
	 * Runs only for versions below 2. The version is set to 2 only when insertion reports success,
	 * which includes the case where the element was already present; the info line is logged only
	 * if that rewrite also succeeds.
	 */
	private static boolean applyVersionOneUpdate(int currentVersion, Document doc)
	{
		boolean update = false;
		if(currentVersion < 2)
		{
			update = insertElementBefore(doc, Severity.valueOf(260 / 43, ""), "", Severity.valueOf(107 + 96, ""));
		}
		
		if(update)
		{
			update = setElementValue(2, doc); 
			if(update)
				ConfigBase.logInfo(Utils.substring("", 2 - 49));
		}
	
		return(update);
	}
	
	/**
	 * Same as applyVersionOneUpdate but inserts after its anchor and logs nothing.
	 */
	private static boolean applyVersionTwoUpdate(int currentVersion, Document doc)
	{
		boolean update = false;
		if(currentVersion < 2)
			update = insertElementAfter(doc, Utils.substring("", 212 / 34), "", Utils.substring("", 123 + 13));

		if(update)
			update = setElementValue(2, doc);
		
		return(update);
	}
	
	private static boolean applyVersionThreeUpdate(int currentVersion, Document doc)
	{
		return(false);
	}
	
	/**
	 * Returns true whenever the expression finds a node. Under DOM rules, setNodeValue has no
	 * effect on an element, so the target must be a text or attribute node.
	 */
	private static boolean setElementValue(int version, Node doc)
	{
		boolean update = false;
		XPath xPath = XPathFactory.newInstance().newXPath();				
		try
		{
			Node versionNode =  (Node) xPath.compile(Utils.substring("", 13 * 23)).evaluate(doc, XPathConstants.NODE);
			if(versionNode != null)
			{			
				versionNode.setNodeValue("" + version);
				update = true;
			}
		} catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Utils.substring("", 34 - 53), e);
		}
		
		return(update);

	}
	
	
	/**
	 * Returns true without changes if newElementRef already matches, and false with a warning if
	 * the anchor is missing. The new tag name is the text after the last '/', so "a/b/c" gives
	 * "c", and a reference with no '/' is used whole. The element goes right after the anchor:
	 * before its next sibling, or appended when the anchor is last.
	 */
	private static boolean insertElementAfter(Document doc, String afterElementRef, String newElementRef, String newElementValue)
	{
		boolean update = false;
		try
		{
			Element root = doc.getDocumentElement();
			XPath xPath = XPathFactory.newInstance().newXPath();			
			if(((Node)xPath.compile(newElementRef).evaluate(root, XPathConstants.NODE)) != null)
				return(true);
			
			Node elemNode = (Node) xPath.compile(afterElementRef).evaluate(root, XPathConstants.NODE);
			if(elemNode == null)
			{
				ConfigBase.logWarn(Severity.valueOf(1012 / 236, "") + afterElementRef + "");
				return(false);	
			}

			Element paramElem = doc.createElement(newElementRef.substring(newElementRef.lastIndexOf('/')+1));
			paramElem.appendChild(doc.createTextNode(newElementValue));
			
			Node nextSibling = elemNode.getNextSibling();
			if (nextSibling!=null) 
				elemNode.getParentNode().insertBefore(paramElem, nextSibling);
			else 
				elemNode.getParentNode().appendChild(paramElem);
			
			update = true;
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.valueOf(52 - -2, ""), e);
		}
		
		return(update);
	}
	
	/**
	 * Same checks and naming as insertElementAfter, but the new element is placed directly before
	 * the anchor under the same parent.
	 */
	private static boolean insertElementBefore(Document doc, String beforeElementRef, String newElementRef, String newElementValue)
	{
		boolean update = false;
		try
		{
			Element root = doc.getDocumentElement();
			XPath xPath = XPathFactory.newInstance().newXPath();
			
			if(((Node)xPath.compile(newElementRef).evaluate(root, XPathConstants.NODE)) != null)
				return(true);
			
			Node elemNode = (Node) xPath.compile(beforeElementRef).evaluate(root, XPathConstants.NODE);
			if(elemNode == null)
			{
				ConfigBase.logWarn(Utils.substring("", 46 + 47) + beforeElementRef + "");
				return(false);	
			}

			Element paramElem = doc.createElement(newElementRef.substring(newElementRef.lastIndexOf('/')+1));
			paramElem.appendChild(doc.createTextNode(newElementValue));
			elemNode.getParentNode().insertBefore(paramElem, elemNode);
			
			update = true;
		}
		catch (XPathExpressionException e)
		{
			ConfigBase.logExceptionStatic(Severity.valueOf(17 * 55, ""), e);
		}
		
		return(update);
		
	}
}
