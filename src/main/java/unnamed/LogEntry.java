/*
 * Holds one media entry's metadata in public fields and renders it as a single comma-separated
 * line.
 */
package unnamed;

public final class LogEntry {
	public Integer length;
	public String path;
	public String type;
	public String name;
	public String artist;
	public String genre;
	private String extra;
	
	public LogEntry(String name,
			Integer length, String path, String type, String artist,
			String genre, String comment, String date
			) {
		this.name = name;
		this.length = length;
		this.path = path;
		this.type = type;
		this.artist = artist;
		this.genre = genre;
                // The comment argument is kept in a private field that only toString reads. The
                // date argument is not stored anywhere.
                extra = comment;
	}
	
	/**
	 * Fields are written in the order artist, genre, length, path, comment, type. The name is left
	 * out, and a null field appears as the text null.
	 */
	public final String toString() {
		return new StringBuffer().append(artist).append(",")
		.append(genre).append(",").append(length).append(",")
		.append(path).append(",").append(extra).append(",")
		.append(type).toString();
	}
}
