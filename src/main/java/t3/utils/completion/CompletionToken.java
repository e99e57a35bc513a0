/*
 * Records, for one cursor position, the parse context, the token stream, the token just left of
 * the cursor and its scan state, and derives completion data from them. create resolves these
 * values through ParseUtils and passes them to the private constructor, and after that the fields
 * are only read. getValueRange gives the text range that a completion would replace, or null when
 * isPositionValid rejects the position. getCallToken returns the token that starts a member access
 * just before the cursor. getCompletionTarget scans tokens backward through enclosing contexts to
 * find the open call or index access around the cursor and the argument the cursor is in.
 */
package t3.utils.completion;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;

import t3.utils.shell.grammar.tree.ArgumentsContext;
import t3.utils.shell.grammar.tree.ArrayLiteralContext;
import t3.utils.shell.grammar.tree.DocumentsViewHost;
import t3.utils.shell.grammar.tree.ElementAccessContext;
import t3.utils.shell.grammar.tree.MemberAccessContext;
import t3.utils.shell.grammar.tree.ObjectLiteralContext;
import t3.utils.shell.grammar.tree.ParametersContext;
import t3.utils.shell.grammar.tree.PropertyContext;
import t3.utils.shell.grammar.tree.StatementContext;
import t3.utils.shell.grammar.tree.TerminatorContext;
import t3.utils.shell.grammar.tree.TooltipOwner;
import t3.utils.shell.grammar.tree.TreeCallbacks;

/**
 * Encapsulates the state of the token the user is currently typing when generating
 * the autocompletion items.
 */
public class CompletionToken {
	private ScanState kind;
	private ParserRuleContext context;
	private CommonTokenStream tokens;
	/**
	 * Token found at cursorPos - 1, or null; every method checks for null before it reads this.
	 */
	private Token token;
	boolean endsAtCursor;
	private int cursorPos;
	
	private CompletionToken(
			ScanState kind,
			boolean endsAtCursor,
			ParserRuleContext context,
			CommonTokenStream tokens,
			Token token,
			int cursorPos) {
		
		this.kind = kind;
		this.endsAtCursor = endsAtCursor;
		this.context = context;
		this.tokens = tokens;
		this.token = token;
		this.cursorPos = cursorPos;
	}
	
	public ScanState getKind() {
		return kind;
	}

	public boolean isEndsAtCursor() {
		return endsAtCursor;
	}

	public ParserRuleContext getContext() {
		return context;
	}

	public CommonTokenStream getTokens() {
		return tokens;
	}

	public Token getToken() {
		return token;
	}

	public int getCursorPos() {
		return cursorPos;
	}
	
	public ParseNode getValueRange() {
		if (!isPositionValid()) {
			return null;
		}
		
		// Fallback used when no other range applies, anchored at the cursor itself.
		ParseNode valueRange = FieldNode.ofIndex(this.cursorPos);
		
		if (this.kind == ScanState.Code) {
			
			// A range found from the parse context is preferred over one built from the single
			// token.
			ParseNode focusedRange = ParseNode.fromContext(this.context, this.cursorPos);
			if (focusedRange != null) {
				valueRange = focusedRange;
				
			} else if (this.token != null) {
				valueRange = ParseNode.fromToken(this.tokens, this.token, this.cursorPos);
			}
		} else if (this.kind == ScanState.TerminatedDoubleQuoteStringLiteral
					|| this.kind == ScanState.TerminatedSingleQuoteStringLiteral) {
			
			if (this.token != null) {
				String focused = ParseUtils.textUpTo(this.token, this.cursorPos);
				// Drops the first character of the text typed so far, so "'ab" gives "ab";
				// Math.min keeps an empty text from throwing.
				String value = focused.substring(Math.min(1, focused.length()));
					
				valueRange = ParseNode.fromText(
					value,
					ParseUtils.textStart(this.token, this.cursorPos), this.cursorPos);
			}
			
		} else if (this.kind == ScanState.UnterminatedSingleQuoteStringLiteral
				|| this.kind == ScanState.UnterminatedDoubleQuoteStringLiteral) {
			
			if (this.token != null) {
				// Unlike the terminated case, the range comes from the whole token, and no
				// character is stripped.
				valueRange = ParseNode.fromToken(this.tokens, this.token, this.cursorPos);
			}
		}
		
		return valueRange;
	}
	
	/**
	 * Returns null unless the last non-blank token has type 133, is not the first token in the
	 * stream, and the token before it passes the member-access check below.
	 */
	public Token getCallToken() {
		Token lastNonBlankToken = null;
		Token dotCallToken = null;

		if (this.token != null) {
			lastNonBlankToken = ParseUtils.lastNonBlankToken(this.tokens, this.token);
		}

		int tokenIndex = -1;
		
		if (lastNonBlankToken != null) {
			tokenIndex = lastNonBlankToken.getTokenIndex();
		}
		
		if (tokenIndex > 0 && lastNonBlankToken.getType() == 133) {
			// the preceding token counts only if it starts a member access scope
			Token t = this.tokens.get(tokenIndex - 1);
			
			// Goes up to the tree root so that findAncestor can search the whole tree for the
			// MemberAccessContext that holds t.
			ParserRuleContext root = this.context;
			
			while (root.getParent() != null) {
				root = root.getParent();
			}
			MemberAccessContext scope = ParseUtils.findAncestor(root, t, MemberAccessContext.class);
			
			if (scope != null && scope.getStart() == t) {
				dotCallToken = t;
			}
		}
		return dotCallToken;
	}
	
	/**
	 * Maps each type that tokenKinds labels Brace, Bracket or Parenthesis to a partner type; when
	 * the backward scan meets both types of a pair, it drops the whole scope between them.
	 */
	private final static Map<Integer, Integer> closingTypes = new HashMap<Integer, Integer>();
	
	static {
		closingTypes.put(9, 11);
		closingTypes.put(5, 6);
		closingTypes.put(7, 8);
	}
	
	/**
	 * Turns the token types kept in statementPoints into the ScopeType items of the
	 * CompletionTarget.
	 */
	private final static Map<Integer, ScopeType> tokenKinds = new HashMap<Integer, ScopeType>();
	
	static {
		tokenKinds.put(9, ScopeType.Brace);
		tokenKinds.put(5, ScopeType.Bracket);
		tokenKinds.put(7, ScopeType.Parenthesis);
		tokenKinds.put(16, ScopeType.Colon);
		tokenKinds.put(13, ScopeType.Comma);
	}
	
	/**
	 * Gets the parse tree node range of the function call that has to be completed 
	 * and the arguments between the node range start and the cursor position.
	 */
	public CompletionTarget getCompletionTarget() {
		Token callTokenToComplete = null;
		CallKind callTokenKind = null;
		
		// Scope points met so far, newest first; because the scan runs backward, index 0 is always
		// the leftmost point still open.
		List<Integer> statementPoints = new LinkedList<Integer>();
		Token prevToken = null;
		Token prevNonBlankToken = null;
		
		ParserRuleContext context = this.context;
		
		// Each pass scans one context, then moves out to the enclosing one until a call token is
		// found or no context is left.
		while (context != null && callTokenToComplete == null) {
			int stop = context.getStop().getTokenIndex();
			int start = context.getStart().getTokenIndex();
			
			// The scan starts no later than the cursor token, and later passes stop just before
			// the leftmost token already scanned, so no token is counted twice.
			if (this.token != null && stop > this.token.getTokenIndex()) {
				stop = this.token.getTokenIndex();
			}
			if (prevToken != null) {
				stop = prevToken.getTokenIndex() - 1;
			}
			
			for (int i = stop; i >= start; i--) {
				Token tk = this.tokens.get(i);
				int type = tk.getType();
				
				if (closingTypes.keySet().contains(type)) {
					statementPoints.add(0, type);
					// Example: scanning backward, the partner type 8 is met and gives [8], a comma
					// gives [13,8], then 7 gives [7,13,8]; 8 is at index 2, so subList(3) leaves
					// an empty list, which removes the balanced pair and the comma inside it.
					int scopeIndex = statementPoints.indexOf(closingTypes.get(type));
					if (scopeIndex >= 0) {
						statementPoints = statementPoints.subList(scopeIndex + 1, statementPoints.size());
					}
					
				} else if (closingTypes.values().contains(type)) {
					statementPoints.add(0, type);
					
				} else if (13 == type) {
					statementPoints.add(0, type);
					
				} else if (16 == type) {
					statementPoints.add(0, type);
					
				} else if (130 == type && prevNonBlankToken != null) {
					int prevType = prevNonBlankToken.getType();
					// A type-130 token counts only when the token right after it is the leftmost
					// open point, that is, the opening of a scope that is still unclosed.
					if (!statementPoints.isEmpty() && statementPoints.get(0) == prevType) {
						
						if (prevType == 7) {
							callTokenToComplete = tk;
							callTokenKind = CallKind.FunctionCall;
							break;
						} else if (prevType == 5) {
							callTokenToComplete = tk;
							callTokenKind = CallKind.IndexAccess;
							break;
						}
						
					}
				}
				
				// Tokens that are blank or newlines never become prevNonBlankToken, so whitespace
				// between the call token and its opening point is skipped.
				prevToken = tk;
				String text = prevToken.getText();
				if (!"\n".equals(text) && !"\r".equals(text) && StringUtils.isNotBlank(text)) {
					prevNonBlankToken = prevToken;
				}

			}
			
			if (callTokenToComplete == null) {
				context = ParseUtils.enclosingContext(context);
			}
		}
		
		CompletionTarget completionTarget = null;
		
		// A non-null context here means a call token was found; otherwise the method returns null.
		if (context != null) {
			ParserRuleContext tooltipOwner = ParseUtils.contextOf(context, callTokenToComplete);
			ParseNode range = ParseNode.fromContext(tooltipOwner, Integer.MAX_VALUE);
			
			int commas = 0;
			// Counts consecutive commas after the opening point: [7,13,13] gives 2, and [7,16,13]
			// gives 0 because the colon stops the count.
			for (int i = 1; i < statementPoints.size(); i++) {
				if (statementPoints.get(i) != 13) {
					break;
				}
				commas++;
			}
			
			// The opening point is skipped; with [7,13,16] the items are [Comma, Colon].
			List<ScopeType> argList = statementPoints.stream()
				.skip(1)
				.map(tokenKinds::get)
				.collect(Collectors.toList());

			completionTarget = new CompletionTarget(callTokenKind, range, commas, argList);
		}
		
		return completionTarget;
	}
	
	/**
	 * @return true if the autocompletion should be shown for the current position
	 * of the cursor, false otherwise
	 */
	private boolean isPositionValid() {
		boolean showItemsAtTheCursor = true;
		Token anchor = ParseUtils.anchorToken(this.context);
		int stop = ParseUtils.stopPos(anchor);
		
		// When the cursor is more than one character past the anchor's end, items show only for a
		// DocumentsViewHost context or when acceptsPosition allows the position.
		if ((this.cursorPos - stop) > 1) {
			showItemsAtTheCursor = this.context instanceof DocumentsViewHost
				|| ParseUtils.acceptsPosition(anchor, this.cursorPos, this.tokens);
			
		} else if (this.context instanceof ArgumentsContext) {
			showItemsAtTheCursor = anchor.getType() != 8 || stop >= this.cursorPos;
		}
		
		// This result replaces the one set above, and so do the later branches; a maintainer
		// adding a case must keep that order in mind.
		if (this.context instanceof ArrayLiteralContext) {
			showItemsAtTheCursor = anchor.getType() != 6
				|| stop >= this.cursorPos;
		}
		
		if (this.context instanceof ElementAccessContext) {
			showItemsAtTheCursor = anchor.getType() != 6
				|| stop >= this.cursorPos;
			
		} else if (this.context instanceof ObjectLiteralContext) {
			showItemsAtTheCursor = anchor.getType() != 11 
				|| stop >= this.cursorPos;
			
		} else if (this.context instanceof TerminatorContext) {
			showItemsAtTheCursor = false;
			
		} else if (this.context instanceof PropertyContext) {
			// Items are hidden while the cursor is inside the property's first child or one past
			// its end: for a span at positions 10..14, they show at 9 or 16 and not at 10 to 15.
			Interval i = ((ParseTree) ((PropertyContext) this.context).children.get(0)).getSourceInterval();
			Token left = this.tokens.get(i.a);
			Token right = this.tokens.get(i.b);
			
			showItemsAtTheCursor = this.cursorPos < ParseUtils.startPos(left)
				|| this.cursorPos > ParseUtils.stopPos(right) + 1;
			
		} else if (this.context instanceof TreeCallbacks) {
			TreeCallbacks cmc = (TreeCallbacks) this.context;
			
			// Without parameters the earlier result stands; otherwise the first parameter blocks
			// items in the same way as the property key.
			if (cmc.signature().parameters() != null) {
				Interval i = firstChild(cmc.signature().parameters()).getSourceInterval();
				Token left = this.tokens.get(i.a);
				Token right = this.tokens.get(i.b);
				
				showItemsAtTheCursor = this.cursorPos < ParseUtils.startPos(left)
					|| this.cursorPos > ParseUtils.stopPos(right) + 1;
			}
		}
		
		// For a type-131 token, items show only while the cursor is at or before the token's stop
		// position.
		if (showItemsAtTheCursor && this.token != null && this.token.getType() == 131) {
			int tokenStop = ParseUtils.stopPos(this.token);
			showItemsAtTheCursor = this.cursorPos - tokenStop < 1;
		}
		return showItemsAtTheCursor;
	}

	/**
	 * Creates the completion token for the given position of the cursor.
	 * On access, always check that token is not null.
	 * 
	 * @param rootContext
	 *            the root context
	 * @param tokens
	 *            the token stream
	 * @param cursorPos
	 *            the position of the cursor in the current file
	 * @return the completion token relative to the cursor position
	 */
	public static CompletionToken create(TooltipOwner rootContext,
			CommonTokenStream tokens, int cursorPos) {
		ParserRuleContext sc = findContext(rootContext, tokens, cursorPos);
		// The character to the left of the cursor is at cursorPos - 1, so the token taken is the
		// one just typed.
		Token tk = ParseUtils.tokenAt(rootContext, tokens, cursorPos - 1);
		ScanState scanState = ParseUtils.scanState(tokens, tk, cursorPos);
		boolean endsAtCursor = ParseUtils.endsAtCursor(tokens, tk, cursorPos);
		return new CompletionToken(scanState, endsAtCursor, sc, tokens, tk, cursorPos);
	}
	
	private static ParserRuleContext findContext(TooltipOwner rootContext, CommonTokenStream tokens, int cursorPos) {
        ParserRuleContext ctx = ParseUtils.contextAt(rootContext, tokens, cursorPos, CursorPosition.ExactPosition);
        
        // outside a statement, the closest context to the left of the cursor is used
        if (!(ctx instanceof StatementContext)) {
        	ctx = ParseUtils.contextAt(rootContext, tokens, cursorPos, CursorPosition.ClosestToTheLeft);
        }
        return ctx;
	}
	
	private static ParseTree firstChild(ParametersContext node) {
		// Guards a call with null parameters, though isPositionValid checks for null before it
		// calls this.
		if (node == null) {
			return null;
		}
		return node.getChild(0);	
	}
}
