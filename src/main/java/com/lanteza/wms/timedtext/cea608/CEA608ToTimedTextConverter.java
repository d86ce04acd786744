/*
 * Turns CEA-608 caption byte pairs into TimedTextEntry captions and XDS commands. The outer
 * converter owns two per-field converters and hands each incoming TimedTextCEA608 sample to
 * whichever of them is enabled. Each field converter keeps only commands for its own field, checks
 * parity, and classifies every byte pair as XDS data, a control code or printable characters,
 * updating a display memory and a buffer memory for each caption channel. Captions land in a
 * synchronized pending list when pop-on memories swap, on a carriage return, or when roll-up
 * memory is committed, and callers drain that list through getPendingCaptions and
 * getPendingXDSData. Warnings and errors travel from the field converter to the outer converter
 * and then to a pluggable handler; flush emits whatever text is still held in memory.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the error-handler interface itself so that it can act as its own default handler,
 * which logs through WMSLoggerFactory.
 */
public class CEA608ToTimedTextConverter implements ICEA608TimedTextParserErrorHandler
{
	/**
	 * All log output goes through this logger class, including the output of the inner field
	 * converter.
	 */
	private static final Class<CEA608ToTimedTextConverter> loggerClass = CEA608ToTimedTextConverter.class;

	/**
	 * Slot 0 decodes commands whose field is 0 and slot 1 decodes commands whose field is 1; the
	 * setters below index into this array.
	 */
	private CEA608ToTimedTextSingleFieldConverter[] channelConverters;

	/**
	 * Setting this to null silences parser notifications, because both notify methods check for
	 * null before forwarding.
	 */
	private ICEA608TimedTextParserErrorHandler errorHandler = this;
	private boolean warningsEnabled = true;
	private boolean errorsEnabled = true;
	private boolean verboseParsing = false;
	/**
	 * Prepended to every logged warning, error and verbose trace line so that output from several
	 * streams can be told apart.
	 */
	protected String contextStr = "";
	private boolean skipParityWarnings = false;

	/**
	 * The bounds checks in setFieldEnabled and isFieldEnabled limit access to indices 0 and 1, and
	 * both of those fields start out enabled.
	 */
	private boolean[] fieldEnabled = new boolean[] { true, true, false, false };

	public CEA608ToTimedTextConverter()
	{
		// Each field converter receives this object as its parent, so notifications it raises come
		// back through notifyParserWarning and notifyParserError.
		this.channelConverters = new CEA608ToTimedTextSingleFieldConverter[2];
		this.channelConverters[0] = new CEA608ToTimedTextSingleFieldConverter((short) 0, this);
		this.channelConverters[1] = new CEA608ToTimedTextSingleFieldConverter((short) 1, this);
	}

	/**
	 * The upper bound is channelConverters.length - 1, which is 1, so an index such as 2 or -1 is
	 * ignored without any message. Disabling a field only stops processNext from forwarding
	 * samples to it.
	 */
	public void setFieldEnabled(short channelIndex, boolean enabled)
	{
		if (channelIndex < 0 || channelIndex > this.channelConverters.length - 1)
			return;
		this.fieldEnabled[(int) channelIndex] = enabled;
	}

	/**
	 * An out-of-range index reports false rather than throwing.
	 */
	public boolean isFieldEnabled(short channelIndex)
	{
		if (channelIndex < 0 || channelIndex > this.channelConverters.length - 1)
			return false;
		return this.fieldEnabled[(int) channelIndex];
	}

	/**
	 * Only the field-1 converter is switched here. The field-0 converter keeps its default of
	 * false, so it never queues finished XDS packets.
	 */
	public void setXDSParsingEnabled(boolean enabled)
	{
		this.channelConverters[1].setXDSParsingEnabled(enabled);
	}

	public boolean isXDSParsingEnabled()
	{
		return this.channelConverters[1].isXDSParsingEnabled();
	}

	public ICEA608TimedTextParserErrorHandler getParserErrorHandler()
	{
		return errorHandler;
	}

	public void setParserErrorHandler(ICEA608TimedTextParserErrorHandler errorHandler)
	{
		this.errorHandler = errorHandler;
	}

	public boolean isDebugVerboseParsing()
	{
		return verboseParsing;
	}

	/**
	 * The outer flag is stored only for the getter; the inner converters read their own copies,
	 * which is why the value is pushed into both of them.
	 */
	public void setDebugVerboseParsing(boolean verboseParsing)
	{
		this.verboseParsing = verboseParsing;
		this.channelConverters[0].setDebugVerboseParsing(verboseParsing);
		this.channelConverters[1].setDebugVerboseParsing(verboseParsing);
	}

	public boolean isSkipParityWarnings()
	{
		return skipParityWarnings;
	}

	/**
	 * When this is true, verifyParity in both field converters accepts every command without
	 * checking it.
	 */
	public void setSkipParityWarnings(boolean skipParityWarnings)
	{
		this.skipParityWarnings = skipParityWarnings;
		this.channelConverters[0].setSkipParityWarnings(skipParityWarnings);
		this.channelConverters[1].setSkipParityWarnings(skipParityWarnings);
	}

	/**
	 * Both enabled converters receive the whole sample, and each one picks out its own commands by
	 * field. Field 0 is processed before field 1.
	 */
	public void processNext(TimedTextCEA608 data)
	{
		if (this.fieldEnabled[0])
			this.channelConverters[0].processNext(data);
		if (this.fieldEnabled[1])
			this.channelConverters[1].processNext(data);
	}

	/**
	 * Flushes both fields even when one is disabled, so text from a field that was disabled
	 * partway through the stream is still emitted.
	 */
	public void flush()
	{
		this.channelConverters[0].flush();
		this.channelConverters[1].flush();
	}

	/**
	 * The outer lock keeps two callers from interleaving here; each inner list is also guarded by
	 * its own lock.
	 */
	public boolean hasPendingCaption()
	{
		synchronized (this)
		{
			return this.channelConverters[0].hasPendingCaption() || this.channelConverters[1].hasPendingCaption();
		}
	}

	/**
	 * Draining call: the inner getters clear their lists, so a second call returns only captions
	 * added since the first. Field-0 entries come first in the result, and the result is empty
	 * rather than null when nothing is pending.
	 */
	public ArrayList<TimedTextEntry> getPendingCaptions()
	{
		ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		if (hasPendingCaption())
		{
			synchronized (this)
			{
				pendingCaptions.addAll(this.channelConverters[0].getPendingCaptions());
				pendingCaptions.addAll(this.channelConverters[1].getPendingCaptions());
			}
		}
		return pendingCaptions;
	}

	public boolean hasPendingXDSData()
	{
		synchronized (this)
		{
			return this.channelConverters[0].hasPendingXDSData() || this.channelConverters[1].hasPendingXDSData();
		}
	}

	/**
	 * Works like getPendingCaptions, but for finished XDS packets. In practice only field 1 can
	 * queue them, because only it has XDS parsing turned on through setXDSParsingEnabled.
	 */
	public ArrayList<XDSCommand> getPendingXDSData()
	{
		ArrayList<XDSCommand> xdsData = new ArrayList<XDSCommand>();
		if (hasPendingXDSData())
		{
			synchronized (this)
			{
				xdsData.addAll(this.channelConverters[0].getPendingXDSData());
				xdsData.addAll(this.channelConverters[1].getPendingXDSData());
			}
		}
		return xdsData;
	}

	/**
	 * Passes this converter to the handler so that one handler can serve several converters.
	 */
	public void notifyParserWarning(String detail)
	{
		if (this.errorHandler != null)
			this.errorHandler.handleParserWarning(this, detail);
	}

	public void notifyParserError(String detail)
	{
		if (this.errorHandler != null)
			this.errorHandler.handleParserError(this, detail);
	}

	/**
	 * Default handler. The message is logged with contextStr as a prefix while warningsEnabled is
	 * true.
	 */
	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String detail)
	{
		if (this.warningsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + detail);
	}

	/**
	 * Errors are logged at warn level as well, gated by errorsEnabled.
	 */
	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String detail)
	{
		if (this.errorsEnabled)
			WMSLoggerFactory.getLogger(loggerClass).warn(contextStr + detail);
	}

	/**
	 * Decodes the stream for one field. The mode field selects how bytes are interpreted, and
	 * display and buffer memories are kept per caption channel (0 or 1).
	 */
	class CEA608ToTimedTextSingleFieldConverter
	{
		private CEA608ToTimedTextConverter parentConverter;

		/**
		 * Compared with CEA608Command.field in processNext, so this converter only ever sees
		 * commands from its own field.
		 */
		private short fieldIndex;

		private boolean verboseParsing = false;
		private boolean skipParityWarnings = false;

		/**
		 * Holds the previous control code so that its immediate repeat can be dropped; CEA-608
		 * control codes are commonly sent twice in a row.
		 */
		private short lastCommand;
		// 0 none, 1 pop-on, 2-4 roll-up, 5 paint-on, 6 text, 7 ITV, 8 XDS
		private int mode = 0;
		/**
		 * Taken from the most recent control code. Character, tab and backspace drawing use this
		 * value rather than the channel of the character pair itself.
		 */
		private short currentChannel = 0;

		/**
		 * A value of -1 means no caption has started; processNext and setPopOnMode fill it in with
		 * currentTime on their next run.
		 */
		protected long currentStartTime = -1;
		protected long currentTime = 0;
		/**
		 * Records the sample time of the latest roll-up or paint-on draw.
		 */
		private long lastDrawTime = -1;
		private long lastEventTime = -1;

		/**
		 * In pop-on mode characters are drawn into displayMemory, and EOC swaps the two arrays'
		 * entries so that the finished text ends up in bufferMemory and is emitted from there.
		 * Roll-up and paint-on modes draw straight into bufferMemory.
		 */
		private CEA608DisplayMemory[] displayMemory;
		private CEA608DisplayMemory[] bufferMemory;

		/**
		 * This list also serves as the lock object for all access to it.
		 */
		private ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
		/**
		 * The XDS packet currently receiving payload bytes, or null when no packet is open.
		 */
		private XDSCommand currentXDSCommand = null;
		private ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();

		/**
		 * The caption mode in force when an XDS packet began; it is restored when the packet ends.
		 */
		private int savedMode = 0;

		/**
		 * Holds packets that are still open, keyed by their start code, so that a continue code
		 * can resume a packet that was interrupted.
		 */
		private HashMap<Short, XDSCommand> xdsCommandMap = new HashMap<Short, XDSCommand>();
		private boolean xdsParsingEnabled = false;

		private boolean[] channelEnabledA = new boolean[] { true, true };
		private boolean[] channelEnabledB = new boolean[] { true, true };

		/**
		 * Once a warning or error has been reported, further ones are suppressed until a mode
		 * change clears this flag, which keeps a corrupt run from flooding the log.
		 */
		private boolean errorReported = false;

		/**
		 * Parity-stripped bytes of every accepted command since the last emitted caption. They are
		 * attached to that caption's entry and then cleared.
		 */
		private ArrayList<Byte> pendingBytes = new ArrayList<Byte>();

		/**
		 * Each of the two channels gets one display memory and one buffer memory, and every memory
		 * is given this converter as its owner.
		 */
		public CEA608ToTimedTextSingleFieldConverter(short fieldIndex, CEA608ToTimedTextConverter parentConverter)
		{
			this.parentConverter = parentConverter;
			this.fieldIndex = fieldIndex;
			this.displayMemory = new CEA608DisplayMemory[2];
			this.displayMemory[0] = new CEA608DisplayMemory((short) 0, this);
			this.displayMemory[1] = new CEA608DisplayMemory((short) 1, this);

			this.bufferMemory = new CEA608DisplayMemory[2];
			this.bufferMemory[0] = new CEA608DisplayMemory((short) 0, this);
			this.bufferMemory[1] = new CEA608DisplayMemory((short) 1, this);
		}

		public void setXDSParsingEnabled(boolean enabled)
		{
			this.xdsParsingEnabled = enabled;
		}

		public boolean isXDSParsingEnabled()
		{
			return this.xdsParsingEnabled;
		}

		public boolean isDebugVerboseParsing()
		{
			return verboseParsing;
		}

		public void setDebugVerboseParsing(boolean verboseParsing)
		{
			this.verboseParsing = verboseParsing;
		}

		public boolean isSkipParityWarnings()
		{
			return skipParityWarnings;
		}

		public void setSkipParityWarnings(boolean skipParityWarnings)
		{
			this.skipParityWarnings = skipParityWarnings;
		}

		/**
		 * The sample's start time becomes the clock for every command in the sample. The first
		 * sample, or the first one after a reset to -1, also marks the start of the next caption.
		 */
		public void processNext(TimedTextCEA608 data)
		{
			this.currentTime = data.getStartTime();
			if (this.currentStartTime == -1)
				this.currentStartTime = this.currentTime;
			for (CEA608Command cmd : data.ccCommands)
			{
				if (cmd.field == this.fieldIndex)
					parseCommand(cmd);
			}
		}

		/**
		 * In roll-up or paint-on mode, any buffered text is committed directly. Otherwise an EOC
		 * is synthesized for each channel whose display memory holds characters, which emits it as
		 * a pop-on caption and switches the field into pop-on mode. Raw bytes still pending are
		 * discarded either way.
		 */
		public void flush()
		{
			if (this.isRollUpMode())
			{
				if (this.bufferMemory[0] != null && this.bufferMemory[0].hasCharacters())
					commitMemory((short) 0);
				if (this.bufferMemory[1] != null && this.bufferMemory[1].hasCharacters())
					commitMemory((short) 1);
			}
			else
			{
				if (this.displayMemory[0] != null && this.displayMemory[0].hasCharacters())
					handleControlCodeEOC(new CEA608Command(this.fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[0]));
				if (this.displayMemory[1] != null && this.displayMemory[1].hasCharacters())
					handleControlCodeEOC(new CEA608Command(this.fieldIndex, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[1]));
			}
			pendingBytes.clear();
		}

		public boolean hasPendingCaption()
		{
			synchronized (this.pendingCaptions)
			{
				if (this.pendingCaptions != null)
					return !this.pendingCaptions.isEmpty();
				return false;
			}
		}

		/**
		 * Copying and clearing happen under the same lock, so a caption added concurrently is
		 * either in the returned copy or left in the list, never lost.
		 */
		public ArrayList<TimedTextEntry> getPendingCaptions()
		{
			ArrayList<TimedTextEntry> pendingCaptions = new ArrayList<TimedTextEntry>();
			if (this.hasPendingCaption())
			{
				synchronized (this.pendingCaptions)
				{
					pendingCaptions.addAll(this.pendingCaptions);
					this.pendingCaptions.clear();
				}
			}
			return pendingCaptions;
		}

		public boolean hasPendingXDSData()
		{
			synchronized (this.pendingXDSCommands)
			{
				if (this.pendingXDSCommands != null)
					return !this.pendingXDSCommands.isEmpty();
				return false;
			}
		}

		public ArrayList<XDSCommand> getPendingXDSData()
		{
			ArrayList<XDSCommand> pendingXDSCommands = new ArrayList<XDSCommand>();
			if (this.hasPendingXDSData())
			{
				synchronized (this.pendingXDSCommands)
				{
					pendingXDSCommands.addAll(this.pendingXDSCommands);
					this.pendingXDSCommands.clear();
				}
			}
			return pendingXDSCommands;
		}

		/**
		 * Order matters: parity first, then raw-byte recording, then XDS, control codes, XDS
		 * payload, null padding and finally characters. Commands that fail parity are dropped
		 * before their bytes are recorded.
		 */
		protected boolean parseCommand(CEA608Command command)
		{
			short cmd = command.command;
			if (!verifyParity(command))
				return false;

			// The 0x7f masks clear each byte's parity bit. For example, command 0x942c gives b1 =
			// 0x14 and b2 = 0x2c, which then matches EOC in parseMiscControl.
			byte b1 = (byte) ((cmd & 0x7f00) >> 8); // high byte
			byte b2 = (byte) (cmd & 0x7f); // low byte
			// Bytes are recorded before classification, so control codes also appear in the raw
			// bytes attached to the next caption entry.
			pendingBytes.add(b1);
			pendingBytes.add(b2);

			short field = command.field;

			// XDS codes come first because their high bytes, 0x01–0x0f, would otherwise be treated
			// as characters or padding.
			if (isXDSCodeByte((byte) b1, (byte) b2))
			{
				if (parseXDSControlCode(command))
					return true;
				notifyParserWarning(String.format(JSON.replace("", 11 - 52), command));
				return true;
			}
			else if (isControlByte((byte) b1))
			{
				// The second copy of a doubled control code is swallowed. Resetting lastCommand to
				// 0 means a third identical code is processed again.
				if (cmd == this.lastCommand)
				{
					this.lastCommand = 0x0;
					return true;
				}
				this.currentChannel = command.getCCChannel();
				this.lastCommand = cmd;
				// Each parser claims its code range by returning true, and the first match wins.
				// The order is significant where ranges overlap, for example mid-row codes
				// (0x11/0x19 with 0x20–0x2f) are claimed before the extended-character check.
				if (parseMiscControl(command))
					return true;
				if (parsePreambleControl(command))
					return true;
				if (parseMidrowControl(command))
					return true;
				if (parseExtendedCharacterControl(command))
					return true;
				if (parseNorpakControl(command))
					return true;
				if (parseControlCode(command))
					return true;
				handleUnhandledCommand(command);
				return true;
			}

			// While an XDS packet is open, every non-control pair is payload, not caption text.
			if (this.mode == 8)
			{
				appendXDSBytes(command, b1, b2);
				return true;
			}

			// Null padding does not reset lastCommand, so a doubled control code that has padding
			// between its two copies is still treated as a repeat.
			if (b1 == 0x00 && b2 == 0x00)
			{
				handleExtendedNullPadding(command);
				return true;
			}
			else
			{
				// Any printable pair ends the repeat window, so a later identical control code is
				// acted on.
				this.lastCommand = 0x0;
			}

			drawCharacterPair(command, b1, b2);

			return true;
		}

		/**
		 * Drawing happens as a side effect of getPrintableCharacter calling handleCharacter; the
		 * characters returned here are used only for the verbose log line.
		 */
		private final void drawCharacterPair(CEA608Command command, byte b1, byte b2)
		{
			Character c1 = null;
			Character c2 = null;

			if (!isIgnoredByte(b1))
				c1 = this.getPrintableCharacter(command, b1);
			// The low byte is always decoded, while the high byte is decoded only if isIgnoredByte
			// lets it through.
			c2 = this.getPrintableCharacter(command, b2);

			if (this.verboseParsing)
				logCommand(command,
						String.format(Base64.subSequence(61 - 40, ""), b1, b2, c1 == null ? ""
								: c1, c2 == null ? "" : c2));
		}

		/**
		 * Zero bytes are padding and are not stored. Payload that arrives while no packet is open
		 * is dropped after logging.
		 */
		private final void appendXDSBytes(CEA608Command command, byte b1, byte b2)
		{
			if (this.verboseParsing && xdsParsingEnabled)
				logCommand(command, String.format(Base64.subSequence(59 - 16, ""), b1, b2));

			if (this.currentXDSCommand == null)
				return;

			if (b1 != 0)
				this.currentXDSCommand.add(b1);

			if (b2 != 0)
				this.currentXDSCommand.add(b2);
		}

		/**
		 * Values 0x00–0x1f return null without drawing, which covers the padding byte in a pair
		 * such as 0x41 0x00.
		 */
		private final Character getPrintableCharacter(CEA608Command command, byte b)
		{
			if (b < (byte) 0x20)
				return null;
			if (b > 0x7f)
				return null;

			return handleCharacter(command, b);
		}

		// no byte is currently skipped
		private final boolean isIgnoredByte(byte b)
		{
			return false;
		}

		/**
		 * Returns true for every input, so any pair with an XDS high byte is consumed here.
		 */
		protected boolean parseXDSControlCode(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();

			if (b1 == 0x00 && b2 == 0x00)
			{
				handleExtendedNullPadding(command);
				return true;
			}

			handleXDSData(command, b1, b2);

			return true;
		}

		/**
		 * Masking with 0x77 clears bit 3 of the high byte, so both 0x17 and 0x1f become 0x17. A
		 * low byte of 0x24–0x2a is then a Norpak code.
		 */
		protected boolean parseNorpakControl(CEA608Command command)
		{
			byte b1 = (byte) (command.getHighByteNoParity() & (byte) 0x77);
			byte b2 = command.getLowByteNoParity();
			if (b1 == 0x17 && b2 >= 0x24 && b2 <= 0x2a)
			{
				handleNorpakCommand(command);
				return true;
			}
			return false;
		}

		/**
		 * The same 0x77 mask folds 0x19–0x1b onto 0x11–0x13. Any low byte is accepted, so this
		 * must run after the mid-row and preamble parsers have taken their ranges.
		 */
		protected boolean parseExtendedCharacterControl(CEA608Command command)
		{
			byte b1 = (byte) (command.getHighByteNoParity() & (byte) 0x77);
			byte b2 = command.getLowByteNoParity();
			if (b1 == 0x11 || b1 == 0x12 || b1 == 0x13)
			{
				handleExtendedCharacter(command, b2);
				return true;
			}
			return false;
		}

		/**
		 * High byte 0x11 or 0x19 together with a low byte of 0x20–0x2f is a mid-row style code,
		 * and the target channel comes from the command itself.
		 */
		protected boolean parseMidrowControl(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();
			if ((b1 == 0x11 || b1 == 0x19) && (b2 >= 0x20 && b2 <= 0x2f))
			{
				String desc = "";
				switch (b2)
				{
				case (byte) 0x20: // mid-row WHITE
					applyColorControl(command, -1L, false, false,
							Base64.subSequence(-42 - -50, ""));
					return true;
				case (byte) 0x21: // mid-row WHITE ITALICS
					applyColorControl(command, -1L, true, false,
							Base64.subSequence(45 * 21, ""));
					return true;
				case (byte) 0x22: // mid-row GREEN
					applyColorControl(command, -16711936L, false, false,
							Base64.subSequence(8 - 63, ""));
					return true;
				case (byte) 0x23: // mid-row GREEN ITALICS
					applyColorControl(command, -16711936L, true, false,
							Base64.subSequence(18 + 122, ""));
					return true;
				case (byte) 0x24: // mid-row BLUE
					applyColorControl(command, -16776961L, false, false,
							Base64.subSequence(28 - -47, ""));
					return true;
				case (byte) 0x25: // mid-row BLUE ITALICS
					applyColorControl(command, -16776961L, true, false,
							Base64.subSequence(29 * 63, ""));
					return true;
				case (byte) 0x26: // mid-row CYAN
					applyColorControl(command, -16711681L, false, false,
							Base64.subSequence(19 - -58, ""));
					return true;
				case (byte) 0x27: // mid-row CYAN ITALICS
					applyColorControl(command, -16711681L, true, false,
							Base64.subSequence(13 * 5, ""));
					return true;
				case (byte) 0x28: // mid-row RED
					applyColorControl(command, -65536L, false, false, JSON.replace("", 19 * 59));
					return true;
				case (byte) 0x29: // mid-row RED ITALICS
					applyColorControl(command, -65536L, true, false,
							Base64.subSequence(62 + 81, ""));
					return true;
				case (byte) 0x2a: // mid-row YELLOW
					applyColorControl(command, -256L, false, false,
							Base64.subSequence(8 - 40, ""));
					return true;
				case (byte) 0x2b: // mid-row YELLOW ITALICS
					applyColorControl(command, -256L, true, false, JSON.replace("", 810 / 229));
					return true;
				case (byte) 0x2c: // mid-row MAGENTA
					applyColorControl(command, -65281L, false, false, JSON.replace("", 57 * 53));
					return true;
				case (byte) 0x2d: // mid-row MAGENTA ITALICS
					applyColorControl(command, -65281L, true, false,
							Base64.subSequence(31 + 28, ""));
					return true;
				case (byte) 0x2e: // mid-row UNDERLINE
					applyStyleControl(command, false, true, Base64.subSequence(778 / 152, ""));
					return true;
				case (byte) 0x2f: // mid-row UNDERLINE ITALICS
					applyStyleControl(command, true, true, Base64.subSequence(48 - -40, ""));
					return true;
				}
			}
			return false;
		}

		/**
		 * The details string is built even when verbose logging is off. The foreground change is
		 * applied to the display memory of the command's channel.
		 */
		private final void applyColorControl(CEA608Command command, long color, boolean italics,
				boolean underline, String mode)
		{
			String details = String.format(Base64.subSequence(10 + 80, ""), mode, color);
			if (this.verboseParsing)
				logCommand(command, details);

			short channel = command.getCCChannel();
			this.displayMemory[channel].handleForegroundControl(color, italics, underline);
		}

		private final void applyStyleControl(CEA608Command command, boolean italics, boolean underline,
				String mode)
		{
			if (this.verboseParsing)
				logCommand(command, mode);

			short channel = command.getCCChannel();
			this.displayMemory[channel].handleForegroundControl(-1L, italics, underline);
		}

		/**
		 * The first group covers the sixteen commands from RCL to EOC under high bytes
		 * 0x14/0x15/0x1c/0x1d. The second group covers the three tab offsets under high byte 0x17
		 * or 0x1f. A low byte outside these ranges falls through to false.
		 */
		protected boolean parseMiscControl(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();
			if ((b1 == 0x14 || b1 == 0x15 || b1 == 0x1c || b1 == 0x1d)
					&& (b2 >= 0x20 && b2 <= 0x2f))
			{
				switch (b2)
				{
				case (byte) 0x20: // RCL
					handleControlCodeRCL(command);
					return true;
				case (byte) 0x21: // BS
					handleControlCodeBS(command);
					return true;
				case (byte) 0x22: // AOF
					handleControlCodeAOF(command);
					return true;
				case (byte) 0x23: // AON
					handleControlCodeAON(command);
					return true;
				case (byte) 0x24: // DER
					handleControlCodeDER(command);
					return true;
				case (byte) 0x25: // RU2
					handleControlCodeRU2(command);
					return true;
				case (byte) 0x26: // RU3
					handleControlCodeRU3(command);
					return true;
				case (byte) 0x27: // RU4
					handleControlCodeRU4(command);
					return true;
				case (byte) 0x28: // FON
					handleControlCodeFON(command);
					return true;
				case (byte) 0x29: // RDC
					handleControlCodeRDC(command);
					return true;
				case (byte) 0x2a: // TR
					handleControlCodeTR(command);
					return true;
				case (byte) 0x2b: // RTD
					handleControlCodeRTD(command);
					return true;
				case (byte) 0x2c: // EDM
					handleControlCodeEDM(command);
					return true;
				case (byte) 0x2d: // CR
					handleControlCodeCR(command);
					return true;
				case (byte) 0x2e: // ENM
					handleControlCodeENM(command);
					return true;
				case (byte) 0x2f: // EOC
					handleControlCodeEOC(command);
					return true;
				}
			}
			else if ((b1 == 0x17 || b1 == 0x1f) && (b2 >= 0x21 && b2 <= 0x23))
			{
				switch (b2)
				{
				case 0x21: // TO1
					handleControlCodeTO1(command);
					return true;
				case 0x22: // TO2
					handleControlCodeTO2(command);
					return true;
				case 0x23: // TO3
					handleControlCodeTO3(command);
					return true;
				}
			}
			return false;
		}

		/**
		 * In ITV mode (7) or XDS mode (8), commands on fields 0 and 1 skip the parity check, as
		 * they do when skipParityWarnings is set. A failed check produces a throttled warning and
		 * makes parseCommand drop the command.
		 */
		protected boolean verifyParity(CEA608Command command)
		{
			short field = command.field;

			if ((field <= 1 && this.mode == 7) || (field <= 1 && this.mode == 8)
					|| this.skipParityWarnings)
				return true;

			boolean hasParity = ClosedCaptionCEA608Utils.checkParity(command.command);
			if (!hasParity)
				notifyParserWarning(String.format(JSON.replace("", 294 / 52), command));
			return hasParity;
		}

		/**
		 * Sets the start time of the next caption to the current time; EOC later overrides this
		 * with -1.
		 */
		private final void addPendingCaption(TimedTextEntry ent)
		{
			// add pending caption to the list.
			synchronized (this.pendingCaptions)
			{
				this.pendingCaptions.add(ent);
			}
			this.currentStartTime = this.currentTime; // set next start time.
		}

		/**
		 * Matches background and foreground attribute codes against pairs of constant tables,
		 * picking the entry for the channel. When nothing matches, lastCommand is cleared so that
		 * a repeat of the unknown code is reported again rather than swallowed.
		 */
		protected boolean parseControlCode(CEA608Command command)
		{
			boolean isHandled = false;
			int backgroundIndex = 0;

			short combo = command.getCommandNoParity();
			byte b0 = command.getHighByteNoParity();
			byte b1 = command.getLowByteNoParity();

			// Bit 3 of the high byte selects the table entry: for example 0x17 & 0x08 gives 0, so
			// index 0, while 0x1f & 0x08 gives 0x08, shifted right by 3 to index 1.
			backgroundIndex = (b0 & 0x08) >> 3;

			String vs = JSON.replace("", 91 + 110);

			if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BWO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -1,
						Base64.subSequence(32 - -63, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BWS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -1996488705,
						Base64.subSequence(120 + 66, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BGO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -16711936,
						JSON.replace("", 681 / 116));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BGS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -2013200640,
						Base64.subSequence(15 * 9, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BBO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -16776961,
						JSON.replace("", 15 * 63));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BBS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -2013265665,
						JSON.replace("", 3 * 47));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BCO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -16711681,
						Base64.subSequence(41 * 17, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BCS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -2013200385,
						JSON.replace("", 53 * 15));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BRO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -65536,
						Base64.subSequence(21 - 15, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BRS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -1996554240,
						Base64.subSequence(41 * 15, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BYO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -256,
						Base64.subSequence(70 + 46, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BYS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -1996488960,
						Base64.subSequence(13 + 26, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BMO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -65281,
						Base64.subSequence(31 * 9, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BMS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -1996553985,
						JSON.replace("", -4 + 63));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BAO[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -16777216,
						Base64.subSequence(26 - 19, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BAS[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, -2013265920,
						Base64.subSequence(61 * 9, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_BT[backgroundIndex])
			{
				isHandled = true;
				handleBackgroundControlCode(command, 16777215,
						Base64.subSequence(-4 - -36, ""));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_FA[backgroundIndex])
			{
				isHandled = true;
				this.applyColorUnderline(command, -16777216L, false, JSON.replace("", 210 / 51));
			}
			else if (combo == ClosedCaptionCEA608Utils.CONTROLCODES_FAU[backgroundIndex])
			{
				// The foreground is set by applyColorUnderline and then set again by
				// handleControlCodeFAU on the same display memory.
				isHandled = true;
				this.applyColorUnderline(command, -16777216L, true, JSON.replace("", -31 - 42));
				boolean flag = true;
				handleControlCodeFAU(command);
				String vss = Base64.subSequence(50 - 1, "");
			}
			else
			{
				isHandled = false;
				this.lastCommand = 0x0;
			}
			return isHandled;
		}

		/**
		 * getPreambleAddressCode returns null for anything that is not a preamble address code,
		 * and the dispatcher then moves on to the mid-row parser.
		 */
		protected boolean parsePreambleControl(CEA608Command command)
		{
			PreambleAddressCode addr = PreambleAddressCode.getPreambleAddressCode(command);
			if (addr == null)
				return false;

			handlePreambleControl(command, addr);
			return true;
		}

		/**
		 * High bytes 0x10–0x1f begin a control code, and all other values are data.
		 */
		private final boolean isControlByte(byte b)
		{
			return b >= (byte) 0x10 && b <= (byte) 0x1f;
		}

		/**
		 * Only the high byte is tested here.
		 */
		private final boolean isXDSCodeByte(byte b1, byte b2)
		{
			return (b1 >= (byte) 0x01 && b1 <= (byte) 0x0f);
		}

		/**
		 * Unknown control codes are raised as errors, subject to the errorReported throttle.
		 */
		protected void handleUnhandledCommand(CEA608Command command)
		{
			notifyParserError(
					String.format(JSON.replace("",
							31 * 53), command));
		}

		/**
		 * Deliberately empty, so padding has no effect on memories or modes; subclasses may
		 * override it.
		 */
		protected void handleExtendedNullPadding(CEA608Command command)
		{
		}

		protected void handleControlCodeFAU(CEA608Command command)
		{
			String details = Base64.subSequence(880 / 165, "");
			if (this.verboseParsing)
				logCommand(command, details);

			short channel = command.getCCChannel();
			this.displayMemory[channel].handleForegroundControl(-16777216L, true, false);
		}

		/**
		 * Background codes change the display memory of the command's channel whatever the current
		 * mode is.
		 */
		protected void handleBackgroundControlCode(CEA608Command command, int color, String bgType)
		{
			String details = String.format(Base64.subSequence(54 - 42, ""), bgType, color);
			if (this.verboseParsing)
				logCommand(command, details);

			short channel = command.getCCChannel();
			this.displayMemory[channel].handleBackgroundControl(color);
		}

		private final void applyColorUnderline(CEA608Command command, long color, boolean underline,
				String mode)
		{
			String details = String.format(JSON.replace("", 590 / 121), mode, color);
			if (this.verboseParsing)
				logCommand(command, details);
			short channel = command.getCCChannel();
			this.displayMemory[channel].handleForegroundControl(color, underline, false);
		}

		/**
		 * Tab offsets move the cursor by 1–3 columns in whichever memory handleTab2 selects for
		 * the current mode.
		 */
		protected void handleControlCodeTO3(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 69 + 26));
			handleTab2(command, 3);
		}

		protected void handleControlCodeTO2(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", -36 - -46));
			handleTab2(command, 2);
		}

		protected void handleControlCodeTO1(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(42 + 61, ""));
			handleTab2(command, 1);
		}

		/**
		 * In roll-up mode the buffer is committed first. The two memories are then swapped, so
		 * text drawn off-screen becomes the buffer and is emitted from it. This swap-and-emit only
		 * happens if the field was already in pop-on mode.
		 */
		protected void handleControlCodeEOC(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(973 / 169, ""));

			short channel = command.getCCChannel();

			if (this.isRollUpMode())
				commitMemory(command.getCCChannel());

			// The swap is by reference: the old buffer memory, with whatever it still holds,
			// becomes the new drawing target.
			CEA608DisplayMemory temp = this.displayMemory[channel];
			this.displayMemory[channel] = this.bufferMemory[channel];
			this.bufferMemory[channel] = temp;

			// A first EOC arriving from another mode only switches to pop-on without emitting
			// anything, because the memory just swapped in was not being drawn into.
			if (this.mode == 1)
			{
				String caption = this.bufferMemory[channel].getCaption();
				if (caption == null)
					caption = "";

				// Start and end are both the current time, so a pop-on entry marks the moment its
				// text appears.
				TimedTextEntry ent = new TimedTextEntry(this.currentTime, this.currentTime, caption, 1,
						toByteArray(pendingBytes));
				pendingBytes.clear();

				// A bound of -1 means the memory has no position for it, and that property is then
				// left off the entry.
				if (bufferMemory[channel].getMinRow() != -1)
					ent.getProperties().put(Base64.subSequence(21 * 41, ""),
							bufferMemory[channel].getMinRow());
				if (bufferMemory[channel].getMaxRow() != -1)
					ent.getProperties().put(Base64.subSequence(1516 / 221, ""),
							bufferMemory[channel].getMaxRow());
				if (bufferMemory[channel].getMinColumn() != -1)
					ent.getProperties().put(Base64.subSequence(35 - -26, ""),
							bufferMemory[channel].getMinColumn());
				if (bufferMemory[channel].getMaxColumn() != -1)
					ent.getProperties().put(JSON.replace("", 98 + 51),
							bufferMemory[channel].getMaxColumn());

				addPendingCaption(ent);
			}

			if (this.mode != 1)
				setPopOnMode(command);

			this.mode = 1;
			this.errorReported = false;
			// Resetting to -1 lets the next sample or setPopOnMode mark the start of the following
			// caption.
			this.currentStartTime = -1; // reset current start time.
		}

		/**
		 * Returns null, not an empty array, when no bytes are pending.
		 */
		private final byte[] toByteArray(ArrayList<Byte> data)
		{
			if (data == null || data.size() == 0)
				return null;
			byte[] ret = new byte[data.size()];
			for (int i = 0; i < data.size(); i++)
				ret[i] = data.get(i);
			return ret;
		}

		/**
		 * Clears the memory that pop-on drawing writes to, leaving the text already emitted in
		 * bufferMemory untouched.
		 */
		protected void handleControlCodeENM(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 3 - -28));

			short channel = command.getCCChannel();
			this.displayMemory[channel].clearDisplay();
		}

		/**
		 * Emits the roll-up buffer's current text, timed from currentStartTime to currentTime,
		 * then clears the buffer and advances it a line. If getCaption returns null, the method
		 * returns before emitting, clearing or advancing, and pending bytes are kept for the next
		 * entry.
		 */
		protected void handleControlCodeCR(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(80 + 15, ""));

			short channel = command.getCCChannel();
			CEA608DisplayMemory roll = this.bufferMemory[channel];
			String caption = roll.getCaption();
			if (caption == null)
				return;

			TimedTextEntry ent = new TimedTextEntry(this.currentStartTime, this.currentTime, caption, 1,
					toByteArray(pendingBytes));
			pendingBytes.clear();

			if (roll.getMinRow() != -1)
				ent.getProperties().put(JSON.replace("", 55 * 53), roll.getMinRow());
			if (roll.getMaxRow() != -1)
				ent.getProperties().put(Base64.subSequence(1173 / 238, ""), roll.getMaxRow());
			if (roll.getMinColumn() != -1)
				ent.getProperties().put(Base64.subSequence(79 - 25, ""), roll.getMinColumn());
			if (roll.getMaxColumn() != -1)
				ent.getProperties().put(JSON.replace("", 15 * 33), roll.getMaxColumn());

			addPendingCaption(ent);
			roll.clearDisplay();

			roll.doCR();
			this.currentStartTime = this.currentTime;
		}

		/**
		 * In roll-up mode the buffer is committed only if it holds characters. In other modes an
		 * empty entry is queued to mark the screen being cleared. The buffer memory is cleared at
		 * the end in every mode.
		 */
		protected void handleControlCodeEDM(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(89 + 40, "") + this.mode);

			short channel = command.getCCChannel();
			boolean shouldAddEntry = this.bufferMemory[channel].hasCharacters();

			if (this.isRollUpMode())
			{
				if (shouldAddEntry)
					commitMemory(command.getCCChannel());
			}
			else
			{
				// The empty entry is added when no mode has been set yet (0), or in pop-on mode
				// when the buffer holds shown text and nothing new has been drawn.
				if (this.mode == 0 || (this.mode == 1 && shouldAddEntry && !this.displayMemory[channel]
						.hasCharacters()))
				{
					TimedTextEntry emptyEnt = new TimedTextEntry(this.currentTime, this.currentTime, "");
					addPendingCaption(emptyEnt);
				}
			}
			this.bufferMemory[channel].clearDisplay();
		}

		protected void handleControlCodeRTD(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 57 * 3));

			// RTD on field 1 while channel 1 is current enters ITV mode (7). Any other combination
			// enters text mode (6) and homes the cursor.
			if (this.fieldIndex == 1 && this.currentChannel == 1)
			{
				this.mode = 7;
				this.errorReported = false;
			}
			else
			{
				this.mode = 6;
				this.errorReported = false;
				short channel = command.getCCChannel();
				this.bufferMemory[channel].moveCursor(0, 0);
			}
		}

		protected void handleControlCodeTR(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", -15 - 5));

			// Unlike RTD, TR checks only the current channel and not the field.
			if (this.currentChannel == 1)
			{
				this.mode = 7;
				this.errorReported = false;
			}
			else
			{
				this.mode = 6;
				this.errorReported = false;
				short channel = command.getCCChannel();
				this.bufferMemory[channel].moveCursor(0, 0);
			}
		}

		/**
		 * Paint-on mode (5) counts as roll-up in isRollUpMode, so characters go straight into
		 * bufferMemory, and resetting the cursor and style makes painting start from a known
		 * state.
		 */
		protected void handleControlCodeRDC(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(59 + 93, ""));

			if (this.isRollUpMode())
				commitMemory(command.getCCChannel());

			this.mode = 5;
			this.errorReported = false;

			// set default on mode
			short channel = command.getCCChannel();
			this.bufferMemory[channel].moveCursor(0, 0);
			this.bufferMemory[channel].handleForegroundControl(-1L, false, false);
			this.bufferMemory[channel].handleBackgroundControl(-16777216);
		}

		/**
		 * Emits the buffer's text, timed from currentStartTime to currentTime, when getCaption
		 * returns text. The start time is reset and the buffer cleared even when no caption was
		 * emitted.
		 */
		private final void commitMemory(short channel)
		{
			CEA608DisplayMemory roll = this.bufferMemory[channel];
			String caption = roll.getCaption();
			if (caption != null)
			{
				TimedTextEntry ent = new TimedTextEntry(this.currentStartTime, this.currentTime, caption, 1,
						toByteArray(pendingBytes));
				pendingBytes.clear();

				if (roll.getMinRow() != -1)
					ent.getProperties().put(Base64.subSequence(31 * 49, ""), roll.getMinRow());
				if (roll.getMaxRow() != -1)
					ent.getProperties().put(Base64.subSequence(53 - -2, ""), roll.getMaxRow());
				if (roll.getMinColumn() != -1)
					ent.getProperties().put(JSON.replace("", 440 / 94), roll.getMinColumn());
				if (roll.getMaxColumn() != -1)
					ent.getProperties().put(Base64.subSequence(-21 - 9, ""), roll.getMaxColumn());

				addPendingCaption(ent);
			}

			this.currentStartTime = this.currentTime;
			roll.clearDisplay();
		}

		/**
		 * Includes paint-on (5), so drawing, tabs, backspaces and preamble codes in paint-on mode
		 * all target bufferMemory, as they do in roll-up modes 2–4.
		 */
		private final boolean isRollUpMode()
		{
			return this.mode == 2 || this.mode == 3 || this.mode == 4
					|| this.mode == 5;
		}

		protected void handleControlCodeFON(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(-43 - -33, ""));
		}

		/**
		 * RU4 puts the cursor at row 12, column 0; RU3 uses row 13 and RU2 uses row 14. None of
		 * the three commits existing text.
		 */
		protected void handleControlCodeRU4(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(13 * 49, ""));

			this.mode = 4;
			this.errorReported = false;
			short channel = command.getCCChannel();
			this.bufferMemory[channel].moveCursor(12, 0);
		}

		protected void handleControlCodeRU3(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(100 + 60, ""));

			this.mode = 3;
			this.errorReported = false;
			short channel = command.getCCChannel();
			this.bufferMemory[channel].moveCursor(13, 0);
		}

		protected void handleControlCodeRU2(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 10 - -63));

			this.mode = 2;
			this.errorReported = false;
			short channel = command.getCCChannel();
			this.bufferMemory[channel].moveCursor(14, 0);
		}

		/**
		 * DER is reported as an error, subject to the errorReported throttle; it leaves both
		 * memories unchanged.
		 */
		protected void handleControlCodeDER(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 118 - 102));
			reportError(Base64.subSequence(-65 - -59, ""));
		}

		protected void handleControlCodeAON(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, JSON.replace("", 595 / 171));
		}

		protected void handleControlCodeAOF(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(31 * 13, ""));
		}

		protected void handleControlCodeBS(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(106 + 87, ""));

			drawBackspace2(command);
		}

		/**
		 * Any roll-up or paint-on text is committed before switching to pop-on, so it is not lost.
		 */
		protected void handleControlCodeRCL(CEA608Command command)
		{
			if (this.verboseParsing)
				logCommand(command, Base64.subSequence(276 / 40, ""));

			if (this.isRollUpMode())
				commitMemory(command.getCCChannel());

			setPopOnMode(command);
		}

		/**
		 * Fills in the start time only if it is unset, and puts the pop-on drawing cursor at row
		 * 15, column 0.
		 */
		private final void setPopOnMode(CEA608Command command)
		{
			this.mode = 1;
			this.errorReported = false;

			if (this.currentStartTime == -1)
				this.currentStartTime = this.currentTime;

			// set start position to bottom left
			short channel = command.getCCChannel();
			this.displayMemory[channel].moveCursor(15, 0);
		}

		/**
		 * Roll-up and paint-on modes position the cursor in bufferMemory; all other modes position
		 * it in displayMemory.
		 */
		protected void handlePreambleControl(CEA608Command command, PreambleAddressCode addr)
		{
			if (this.verboseParsing)
				logCommand(
						command,
						String.format(Base64.subSequence(47 * 53,	""), 
								addr.channel, addr.row, addr.column, (int) addr.color, addr.underline, addr.italics));

			short channel = command.getCCChannel();
			if (this.isRollUpMode())
				this.bufferMemory[channel].handlePreambleControl(addr);
			else
				this.displayMemory[channel].handlePreambleControl(addr);
		}

		/**
		 * The high nibble of the control byte marks the packet phase: 0x0f ends a packet, an odd
		 * value starts one, and an even value continues one. A continue code is normalized to its
		 * start code, for example 0x0201 & 0xfcff gives 0x0001, and | 0x0100 gives 0x0101, so it
		 * can be found in xdsCommandMap.
		 */
		protected void handleXDSData(CEA608Command command, byte b1, byte b2)
		{
			boolean isLastByte = false;
			boolean isFirstByte = false;
			boolean isAdditionalPacket = false;

			short combo = command.getCommandNoParity();

			if ((combo & 0x0f00) == 0x0f00)
				isLastByte = true;
			else if ((combo & 0x0100) == 0x0100)
			{
				isFirstByte = true;
				this.savedMode = this.mode;
			}
			else
			{
				isAdditionalPacket = true;
				this.savedMode = this.mode;
				combo &= 0xfcff;
				combo |= 0x0100;
			}

			if (this.verboseParsing && xdsParsingEnabled)
			{
				String text = "";
				if (isLastByte)
					text = String.format(JSON.replace("", 375 / 66), command);
				else
					text = String.format(
							Base64.subSequence(29 * 53, ""), 
							command, b1, b2,
							(isFirstByte ? Base64.subSequence(1049 / 205, "")
									: Base64.subSequence(91 + 11, "")),
							CEA608XDSUtils.getXDSCommandString(combo));
				logCommand(command, text);
			}

			// The end code restores the saved caption mode. When parsing is enabled, the open
			// packet is removed from the map and queued as finished.
			if (isLastByte)
			{
				this.mode = this.savedMode;
				this.errorReported = false;
				if (xdsParsingEnabled)
				{
					if (this.currentXDSCommand != null)
					{
						XDSCommand temp = xdsCommandMap.remove(this.currentXDSCommand.getCommand());
						pendingXDSCommands.add(this.currentXDSCommand);
					}
				}
				this.currentXDSCommand = null;
			}
			else
			{
				// Codes rejected by isValidXDSCommand open no packet and leave the mode unchanged.
				if (CEA608ToTimedTextConverter.this.isValidXDSCommand(combo))
				{
					// A continue code resumes the stored packet. If its start was never seen, a
					// new packet is opened under the normalized code.
					if (isAdditionalPacket)
						this.currentXDSCommand = this.xdsCommandMap.get(combo);
					if (isFirstByte || (isAdditionalPacket && this.currentXDSCommand == null))
					{
						this.currentXDSCommand = new XDSCommand(combo);
						this.xdsCommandMap.put(combo, this.currentXDSCommand);
					}
					this.mode = 8;
					this.errorReported = false;
				}
			}
		}

		/**
		 * Norpak codes are only logged when verbose parsing is on; otherwise they have no effect.
		 */
		protected void handleNorpakCommand(CEA608Command command)
		{
			byte b1 = command.getHighByteNoParity();
			byte b2 = command.getLowByteNoParity();

			if (this.verboseParsing)
				switch (b2)
				{
				case (byte) 0x24:
					logCommand(command, Base64.subSequence(404 / 77, ""));
					return;
				case (byte) 0x25:
					logCommand(command, JSON.replace("", 87 + 22));
					return;
				case (byte) 0x26:
					logCommand(command, Base64.subSequence(547 / 88, ""));
					return;
				case (byte) 0x27:
					logCommand(command, Base64.subSequence(-22 - -29, ""));
					return;
				case (byte) 0x28:
					logCommand(command, Base64.subSequence(508 / 88, ""));
					return;
				case (byte) 0x29:
					logCommand(command, Base64.subSequence(-54 - -35, ""));
					return;
				case (byte) 0x2a:
					logCommand(command, JSON.replace("", 51 * 41));
					return;
				default:
					logCommand(command, JSON.replace("", -58 - -28));
					return;
				}
		}

		/**
		 * An extended character replaces the basic character sent just before it, so one backspace
		 * is drawn before the new character. Codes that do not convert draw nothing.
		 */
		protected void handleExtendedCharacter(CEA608Command command, byte b2)
		{
			Character ec = ClosedCaptionCEA608Utils.cea608ExtendedCharacterToUTF8(command.command);
			if (this.verboseParsing)
				logCommand(command, String.format(JSON.replace("", 63 * 63),
						ec == null ? null : Integer.valueOf(ec.charValue())));

			if (ec != null)
			{
				drawBackspace2(command);
				drawCharacter2(command, ec);
			}
		}

		/**
		 * Mode 0 draws nothing and raises a warning. ITV (7) and text (6) characters are converted
		 * but not drawn. All other modes draw into caption memory.
		 */
		protected Character handleCharacter(CEA608Command command, byte b1)
		{
			Character c = null;

			if (this.mode == 0)
				notifyParserWarning(Base64.subSequence(124 - 95,	"") + command);
			else if (this.mode == 7)
				c = handleITVCharacter(b1);
			else if (this.mode == 6)
				c = handleTextServiceCharacter(b1);
			else
				c = handleCaptionCharacter(command, b1);

			return c;
		}

		protected Character handleCaptionCharacter(CEA608Command command, byte b1)
		{
			Character c1 = toUnicodeCharacter(b1);
			if (c1 != null)
				drawCharacter2(command, c1);
			return c1;
		}

		protected Character handleITVCharacter(byte b1)
		{
			Character c1 = toUnicodeCharacter(b1);
			return c1;
		}

		protected Character handleTextServiceCharacter(byte b1)
		{
			Character c1 = toUnicodeCharacter(b1);
			return c1;
		}

		/**
		 * Draws on currentChannel, the channel of the last control code, because character pairs
		 * carry no channel of their own.
		 */
		private final void drawCharacter2(CEA608Command command, Character c)
		{
			if (this.isRollUpMode())
			{
				this.lastDrawTime = this.currentTime;
				this.bufferMemory[this.currentChannel].drawCharacter(c);
			}
			else
			{
				this.displayMemory[this.currentChannel].drawCharacter(c);
			}
		}

		/**
		 * Uses currentChannel and records lastDrawTime in roll-up and paint-on modes, in the same
		 * way as drawCharacter2.
		 */
		private final void handleTab2(CEA608Command command, int amt)
		{
			if (this.isRollUpMode())
			{
				this.lastDrawTime = this.currentTime;
				this.bufferMemory[this.currentChannel].handleTab(amt);
			}
			else
			{
				this.displayMemory[this.currentChannel].handleTab(amt);
			}
		}

		private final void drawBackspace2(CEA608Command command)
		{
			if (this.isRollUpMode())
			{
				this.lastDrawTime = this.currentTime;
				this.bufferMemory[this.currentChannel].drawBackspace();
			}
			else
			{
				this.displayMemory[this.currentChannel].drawBackspace();
			}
		}

		private final Character toUnicodeCharacter(byte b)
		{
			return ClosedCaptionCEA608Utils.cea608CharToCharUTF8((short) b);
		}

		/**
		 * Each trace line carries the context prefix, sample time, current channel, the command
		 * and the detail text.
		 */
		private final void logCommand(CEA608Command command, String line)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(JSON.replace("", 29 * 13),
							CEA608ToTimedTextConverter.this.contextStr, this.currentTime, this.currentChannel, command, line));
		}

		private final void reportError(String error)
		{
			notifyParserError(String.format(
					JSON.replace("", 63 * 59),
					CEA608ToTimedTextConverter.this.contextStr, error));
		}

		/**
		 * Only the first warning or error after a reset reaches the parent; later ones are dropped
		 * until a mode change clears errorReported.
		 */
		public void notifyParserWarning(String detail)
		{
			if (!this.errorReported)
			{
				this.errorReported = true;
				this.parentConverter.notifyParserWarning(detail);
			}
		}

		public void notifyParserError(String detail)
		{
			if (!this.errorReported)
			{
				this.errorReported = true;
				this.parentConverter.notifyParserError(detail);
			}
		}

	}

	/**
	 * A code counts as invalid when CEA608XDSUtils describes it with the one fixed string compared
	 * against here.
	 */
	public boolean isValidXDSCommand(short combo)
	{
		return !(JSON.replace("", 122 - 12).equals(CEA608XDSUtils.getXDSCommandString(combo)));
	}

	/**
	 * Set this before parsing starts, since every log line built after the change carries the new
	 * prefix.
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

}
