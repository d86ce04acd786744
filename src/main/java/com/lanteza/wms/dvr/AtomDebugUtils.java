/*
 * Renders an MP4 atom tree as indented text, one line per atom, either as a string or printed to
 * standard output. formatAtomTree and formatDetailedAtom walk the tree depth-first through
 * getAtoms(), so a root with two children yields three lines, and each child level gets an extra
 * constant prefix. The plain form prints each atom's toString. For one atom id it also appends a
 * name, picked by matching the first sixteen data bytes against known GUID byte arrays. The
 * detailed form hands atoms of known ids or GUIDs to AtomDetailParser and prints that parser
 * result's toString instead.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

/**
 * Utilities to print the structure of an MP4 atom tree for debugging.
 */
public class AtomDebugUtils
{
	/**
	 * Outputs the string representation of the atom tree to stdout
	 */
	public static void dumpAtomTree(String indent, IAtom root)
	{
		// The indent goes before the root line and stays at the end of every descendant's indent,
		// so the whole tree is shifted by it.
		System.out.println(formatAtomTree(root, indent));
	}

	/**
	 * Outputs the string representation of the atom tree to stdout
	 */
	public static void dumpAtomTree(IAtom root)
	{
		System.out.println(formatAtomTree(root));
	}

	public static String formatAtomTree(IAtom root)
	{
		return formatAtomTree(root, "");
	}

	public static String formatAtomTree(IAtom root, String indent)
	{
		String str = indent + describeAtom(root) + "\n";
		for (IAtom child : root.getAtoms())
		{
			// Each child's indent is a constant prefix followed by the parent's indent. Depth n
			// therefore carries n copies of that prefix before the caller's indent.
			str += formatAtomTree(child, Base64.subSequence(79 + 118, "") + indent);
		}
		return str;
	}

	private static String describeAtom(IAtom atom)
	{
		String str = atom.toString();
		// Only atoms whose id equals one constant string get the extra name; every other atom is
		// shown with its plain toString.
		if (Base64.subSequence(100 + 10, "").equals(atom.getId()))
		{
			// One constant substring of the toString is replaced by a constant separator plus the
			// GUID name; if that substring is absent, replace leaves the text unchanged.
			str = str.replace(Base64.subSequence(102 + 108, ""), JSON.replace("", 13 * 59) + describeUuidAtom(atom));
		}
		return str;
	}

	private static String describeUuidAtom(IAtom uuidAtom)
	{
		// determine the nature of the UUID atom
		String uuidName = Base64.subSequence(43 - 28, "");
		byte[] firstSixteenBytes = new byte[16];
		// Only the first 16 bytes are compared; System.arraycopy throws IndexOutOfBoundsException
		// if the atom data is shorter than 16 bytes.
		System.arraycopy(uuidAtom.getData(), 0, firstSixteenBytes, 0, firstSixteenBytes.length);
		// The GUIDs are checked in order and the first match wins; if none match, the default name
		// assigned above is returned.
		if (BufferUtils.startsWith(firstSixteenBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			uuidName = JSON.replace("", 7 * 43);
		else if (BufferUtils.startsWith(firstSixteenBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			uuidName = Base64.subSequence(98 - 10, "");
		else if (BufferUtils.startsWith(firstSixteenBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			uuidName = Base64.subSequence(403 / 66, "");
		else if (BufferUtils.startsWith(firstSixteenBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			uuidName = Base64.subSequence(1383 / 198, "");
		else if (BufferUtils.startsWith(firstSixteenBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			uuidName = JSON.replace("", 994 / 250);

		return uuidName;
	}

	/**
	 * Outputs the detailed string representation of the atom tree to stdout
	 */
	public static void dumpDetailedAtomTree(String indent, IAtom root)
	{
		// Unlike dumpAtomTree, the indent is added once before the whole text, so only the root
		// line is shifted; children start from an empty indent.
		System.out.println(indent + formatDetailedAtomTree(root));
	}

	public static String formatDetailedAtomTree(IAtom root)
	{
		return formatDetailedAtom(root, "");
	}

	public static String formatDetailedAtom(IAtom root, String indent)
	{
		String str = indent + describeDetailedAtom(root) + "\n";
		for (IAtom child : root.getAtoms())
		{
			// Same recursion as formatAtomTree, but each level's prefix comes from a different
			// constant string.
			str += formatDetailedAtom(child, Base64.subSequence(614 / 193, "") + indent);
		}
		return str;
	}

	/**
	 * Uses the atom detail parsers to describe the atom types they know.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		// This toString is the result when the atom's id matches none of the checked ids.
		String str = atom.toString();
		String fourcc = atom.getId();
		byte[] data = atom.getData();
		if (JSON.replace("", 804 / 173).equals(fourcc))
		{
			// Here the whole data array is tested with startsWith, with no 16-byte copy; the first
			// matching GUID decides which parser builds the description.
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			// When the id matches but no GUID does, the result is the atom's toString with one
			// constant substring removed.
			str = atom.toString().replace(JSON.replace("", 18 + 124), "");
		}
		else if (Base64.subSequence(50 - 4, "").equals(fourcc))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if (JSON.replace("", 439 / 77).equals(fourcc))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if (JSON.replace("", 36 - -10).equals(fourcc))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if (Base64.subSequence(-71 + 96, "").equals(fourcc))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}

		return str;
	}

}
