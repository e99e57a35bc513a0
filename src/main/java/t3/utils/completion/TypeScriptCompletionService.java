/*
 * Turns TypeScript language-service completions at a text position into CompletionProposal objects
 * with insertion text, labels and JSON details. The service is created lazily and kept.
 * getCompletions updates the script and fetches completions. It requests details only for
 * function-like entries that are not yet cached and match the requested name part, then builds a
 * proposal for every entry. Details of global declared entries stay in detailCache for the life of
 * this object.
 */
package t3.utils.completion;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.pmw.tinylog.Logger;

import t3.eldanex.mongodb.util.matching.NameMatcher;
import t3.utils.editor.hover.CompletionDetails;
import t3.utils.typescript.TypeScriptEngine;

public class TypeScriptCompletionService {
	
	private t3.utils.typescript.LanguageService languageService;
	/**
	 * Filled only in getCompletions and never emptied; clearCache does not touch it.
	 */
	private final Map<String, t3.utils.typescript.CompletionEntryDetails> detailCache;
	
	public TypeScriptCompletionService() {
		getOrCreateService();
		detailCache = new HashMap<>();
	}
	
	public void release() {
		if (this.languageService != null) {
			try {
				this.languageService.release();
			} catch (t3.utils.typescript.TypeScriptException e) {
				Logger.info(e, "Could not release file language service");
			}
		}
	}
	
	public void clearCache() {
		if (this.languageService != null) {
			this.languageService.clearCache();
		}
	}
	
	/**
	 * Blocks on requestedNamePart.get() until the name part is known; a null or empty part matches
	 * every function entry. Entries without details still yield a proposal.
	 */
	public List<CompletionProposal> getCompletions(String text, int location, Future<String> requestedNamePart) throws t3.utils.typescript.TypeScriptException, ExecutionException, InterruptedException {
		var result = new ArrayList<CompletionProposal>();

		t3.utils.typescript.LanguageService languageService1 = getOrCreateService();
		if (languageService1 == null)
			return result;
		
		languageService1.updateScript(text + " ");
		t3.utils.typescript.CompletionInfo completions = languageService1.getCompletions(location);
		if (completions == null)
			return result;
		
		String requestedNamePart1 = requestedNamePart.get();
		var entryNames = completions.getEntries().stream()
			.filter(completionEntry -> CompletionKinds.FUNCTION_KINDS.contains(completionEntry.getKind()))
			.map(t3.utils.typescript.CompletionEntry::getName)
			.filter(name -> !this.detailCache.containsKey(name))
			.filter(name -> Strings.isNullOrEmpty(requestedNamePart1) ? true : NameMatcher.matches(requestedNamePart1, name))
			.toList();
		
		Logger.info("fetching typescript completion details for " + entryNames.size() + " entries");
		var entryDetailMap = languageService1.getCompletionEntryDetails(location, entryNames);
		
		for (var completionEntry : completions.getEntries()) {
			String name = completionEntry.getName();
			String label = name;
			String insertion = "";
			String knd = completionEntry.getKind();
			t3.utils.typescript.CompletionEntryDetails cachedDetail = this.detailCache.get(name);
			t3.utils.typescript.CompletionEntryDetails detail = cachedDetail != null ? cachedDetail : entryDetailMap.get(name);
			
			String modifiersString = completionEntry.getKindModifiers();

			if (detail != null && completions.isGlobalCompletion() && modifiersString != null && modifiersString.contains("declare")) {
				// try to cache completion entity details for builtin functions
				this.detailCache.put(name, detail);
			}
			
			// Function-like entries get "()" in the label and their parameter names in the
			// insertion. E.g. parameters string and radix? give parseInt(string, radix?) with
			// cursorShift -1, while no parameters give f() with cursorShift 0. Other kinds keep an
			// empty insertion.
			int cursorShift = 0;
			if (CompletionKinds.FUNCTION_KINDS.contains(knd)) {
				label += "()";
			
				List<String> parameters = Collections.emptyList();

				if (detail != null)
					parameters = parameterNamesOf(detail);
				
				if (parameters.isEmpty()) {
					insertion = name + "()";
					cursorShift = 0;
				} else {
					insertion = name + "(" + String.join(", ", parameters) + ")";
					cursorShift = -1;
				}
			}
			
			String details = null;

			// The signature runs from the first methodName part onward, and the documentation text
			// is taken whole; both are serialized together as JSON.
			if (detail != null) {
				String methodSignature = methodSignatureText(detail);
				String signature = fullText(detail.getDocumentation());
				details = CompletionDetails.of(methodSignature, signature).toJson();
			}

			result.add(new CompletionProposal(name, knd, insertion, details, label, 0, cursorShift));
		}
		
		return result;
	}
	
	/**
	 * A failed creation is swallowed and leaves the field null, so this returns null and the next
	 * call tries again.
	 */
	private t3.utils.typescript.LanguageService getOrCreateService() {
		if (languageService == null) {
			TypeScriptEngine engine = TypeScriptEngine.getInstance();
			try {
				languageService = engine.createLanguageService();
			} catch (t3.utils.typescript.TypeScriptException e) {
			}
		}

		return languageService;
	}
	
	/**
	 * Joins the part texts from index start onward; null input gives null, and a start past the
	 * end gives an empty string.
	 */
	private static String textFrom(t3.utils.typescript.SymbolDisplayPart[] displayParts, int start) {
		if (displayParts == null)
			return null;
		
		var sb = Arrays.stream(displayParts)
				.skip(start)
				.map(t3.utils.typescript.SymbolDisplayPart::getText)
				.collect(Collectors.joining());
		
		return sb;
	}
	
	/**
	 * Starts at the first part of kind methodName, or at 0 when there is none.
	 */
	private static String methodSignatureText(t3.utils.typescript.CompletionEntryDetails detail) {
		int start = 0;
		t3.utils.typescript.SymbolDisplayPart[] displayParts = detail.getDisplayParts();
		for (int i = 0; i < displayParts.length; i++) {
			if ("methodName".equals(displayParts[i].getKind())) {
				start = i;
				break;
			}
		}
		
		return textFrom(displayParts, start);
	}

	private static String fullText(t3.utils.typescript.SymbolDisplayPart[] displayParts) {
		return textFrom(displayParts, 0);
	}

	private List<String> parameterNamesOf(t3.utils.typescript.CompletionEntryDetails detail) {
		var parameters = detail.getDisplayParts();
		return parseParameterNames(parameters);
	}

	/**
	 * Collects parameterName parts in order; a "?" punctuation part marks the most recent name as
	 * optional. E.g. parts a, ?, :, number, ",", b give [a?, b].
	 */
	private List<String> parseParameterNames(t3.utils.typescript.SymbolDisplayPart[] displayParts) {
		var parameters = new ArrayList<String>();
		for (t3.utils.typescript.SymbolDisplayPart part : displayParts) {
			String knd = part.getKind();
			String txt = part.getText();
			if ("parameterName".equals(knd)) {
				// is a new parameter
				parameters.add(txt);
			} else if (!parameters.isEmpty() && "punctuation".equals(knd) && "?".equals(txt)) {
				// the last parameter is optional
				String optional = parameters.remove(parameters.size() - 1) + "?";
				parameters.add(optional);
			}
		}

		return parameters;
	}
}
