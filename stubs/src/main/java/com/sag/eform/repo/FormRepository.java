// Stand-in of the form repository (JCR) client: a workspace folder <path> of the content server at
// host:port (see EContentRepository for where servers live), holding form files by relative path.
package com.sag.eform.repo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormRepository implements IContentRepository {

	private final File workspace;
	private boolean closed;

	/** Connects to the server at host:port and opens the workspace path (made when missing). */
	public FormRepository(String host, String port, String login, String password, String path) throws IOException {
		File server = EContentRepository.connect(host, port, login, password);
		workspace = path == null || path.isEmpty() ? server : resolve(server, path);
		workspace.mkdirs();
	}

	private static File resolve(File base, String path) throws IOException {
		String b = base.getCanonicalPath();
		File f = new File(b, path).getCanonicalFile();
		if (!f.getPath().equals(b) && !f.getPath().startsWith(b + File.separator)) {
			throw new IOException("Path " + path + " is outside the repository");
		}
		return f;
	}

	@Override
	public boolean isLive() {
		return !closed && workspace.isDirectory();
	}

	public void close() {
		closed = true;
	}

	private File file(String path) throws IOException {
		if (!isLive()) {
			throw new IOException("Form repository " + workspace + " is not reachable");
		}
		return resolve(workspace, path);
	}

	/** The names of the files in a folder of the workspace, sorted; empty when there is none. */
	public List<String> list(String folder) throws IOException {
		List<String> names = new ArrayList<>();
		File[] files = file(folder).listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				names.add(f.getName());
			}
		}
		return names;
	}

	public byte[] read(String path) throws IOException {
		return Files.readAllBytes(file(path).toPath());
	}

	public void write(String path, byte[] bytes) throws IOException {
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), bytes);
	}

	public void delete(String path) throws IOException {
		Files.deleteIfExists(file(path).toPath());
	}
}
