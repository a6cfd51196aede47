package com.renmelix.wordguess.Model;

/**
 * The secret word of a game as GET_SECRET_WORD returns it. String fields start as "".
 */
public class SecretWordModel {

	private String status = "", word = "", word_description = "", wordid = "";

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getWord() {
		return word;
	}

	public void setWord(String word) {
		this.word = word;
	}

	public void setWord_description(String word_description) {
		this.word_description = word_description;
	}

	public void setWordid(String wordid) {
		this.wordid = wordid;
	}
}
