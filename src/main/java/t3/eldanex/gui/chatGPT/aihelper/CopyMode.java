/*
 * Carries either the answer text or an error message, together with the token of the request it
 * answers.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import t3.eldanex.gui.chatGPT.model.RequestToken;

/**
 * The outcome of one AI helper request: the answer text or the error message, and the token of the request it
 * answers (used to drop answers to requests that were superseded).
 */
final class CopyMode
{
	private final String content;
	private final String errorMessage;
	private final RequestToken counter;

	CopyMode(String content, String errorMessage, RequestToken counter)
	{
		this.content = content;
		this.errorMessage = errorMessage;
		this.counter = counter;
	}

	String getContent()
	{
		return content;
	}

	boolean hasError()
	{
		// An empty message counts as no error, so a result whose errorMessage is "" is treated as
		// an answer.
		return errorMessage != null && !errorMessage.isEmpty();
	}

	String getErrorMessage()
	{
		return errorMessage;
	}

	RequestToken getCounter()
	{
		return counter;
	}
}
