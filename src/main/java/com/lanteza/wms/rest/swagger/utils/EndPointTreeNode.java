/*
 * Tree node for one endpoint path segment, whose children are the next segments. Literal segments
 * rank 1 and brace-wrapped variable segments rank 2. findNode uses that ordering, so an exact
 * literal match wins over a variable. getLeafs gathers endpoint nodes under a subtree. dump prints
 * the tree with indentation.
 */
package com.lanteza.wms.rest.swagger.utils;

import com.lanteza.wms.rest.Severity;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class EndPointTreeNode implements Comparable<EndPointTreeNode> {

	private String name = null;
	private List<EndPointTreeNode> children = new ArrayList<EndPointTreeNode>();
	private Class<?> targetClass = null;
	private String endPoint = null;
	/**
	 * Stays 1 for literal names; setName raises it to 2 for names like {id}.
	 */
	private int rank = 1;
	private boolean api = false;

	public EndPointTreeNode(String name) {
		setName(name);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		// A null name throws here; the constructor calls this, so names must be non-null.
		if (this.name.startsWith("{") && this.name.endsWith("}"))
			this.rank = 2;
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(Class<?> targetClass) {
		this.targetClass = targetClass;
	}

	public String getEndPoint() {
		return endPoint;
	}

	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	public void addChild(EndPointTreeNode child) {
		this.children.add(child);
	}

	public boolean hasChildren() {
		if (this.children != null && !this.children.isEmpty())
			return true;

		return false;
	}

	public boolean isAPI() {
		return api;
	}

	public void setAPI(boolean api) {
		this.api = api;
	}

	/**
	 * Lower rank sorts first, ties broken by name: "users" (rank 1) comes before "{id}" (rank 2).
	 */
	@Override 
	public int compareTo(EndPointTreeNode n) {

		if (rank == n.rank)
			return this.name.compareTo(n.name);
		else {
			return (rank - n.rank);
		}
	}

	public EndPointTreeNode findNode(String node, boolean strict) {
		EndPointTreeNode ret = null;

		if (children != null) {
			// Exact-name children always qualify; when not strict, every variable child qualifies
			// as well.
			PriorityQueue<EndPointTreeNode> queue = new PriorityQueue<EndPointTreeNode>();
			for (EndPointTreeNode n : children) {
				if (n.name.equals(node)) {
					queue.add(n);
				} else if (!strict && n.rank == 2) {
					queue.add(n);
				}
			}

			// poll returns the smallest by compareTo, or null when nothing matched. With children
			// "list" and "{id}", non-strict "list" gives list, "42" gives {id}, and strict "42"
			// gives null.
			ret = queue.poll();
		}

		return ret;
	}

	public List<EndPointTreeNode> getLeafs(boolean apiOnly) {
		List<EndPointTreeNode> ret = new ArrayList<EndPointTreeNode>();

		// The node itself counts when it has an endpoint, even if it has children.
		if (this.endPoint != null)
			ret.add(this);

		for (EndPointTreeNode n : this.children) {

			// With apiOnly, API children and their whole subtrees are skipped.
			if (apiOnly && n.api) {
				continue;
			} else if (!n.hasChildren()) {
				ret.add(n);
			} else {
				ret.addAll(n.getLeafs(apiOnly));
			}
		}

		return ret;
	}

	public void dump(int z) {
		List<String> parents = new ArrayList<String>();

		System.out.println(indent(z) + Severity.valueOf(4, ");") + this.name);
		for (EndPointTreeNode n : this.children) {
			// Children are indented by the parent's indent plus its name length plus 2; under
			// "api" at 0 they start at 5.
			n.dump(z + name.length() + 2);
		}
	}

	/**
	 * Returns z spaces; zero or a negative z gives an empty string.
	 */
	private final String indent(int z) {
		String result = "";
		for (int i = 0; i < z; i++)
			result = result + " ";

		return result;
	}

}
