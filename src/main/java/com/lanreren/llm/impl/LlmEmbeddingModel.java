package com.lanreren.llm.impl;

import com.lanreren.llm.LlmException;
import com.lanreren.util.helpers.FileHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An embedding model
 *
 */
@NullMarked
public final class LlmEmbeddingModel {
	/** The embedding model definition */
	private final ModelRepository.EmbeddingModelDefinition definition;
	/** The associated path */
	@Nullable
	private Path path;

	/**
	 * Create an embedding model
	 *
	 * @param pDefinition - the embedding model definition, including its runtime metadata.
	 */
	LlmEmbeddingModel(ModelRepository.EmbeddingModelDefinition pDefinition) {
		definition = pDefinition;
	}

	/**
	 * Return the stable model identifier
	 *
	 * @return the stable model identifier.
	 */
	public String id() {
		return definition.id();
	}

	/**
	 * Return the display name of the model
	 *
	 * @return the display name of the model.
	 */
	public String displayName() {
		return definition.displayName();
	}

	/**
	 * Return the model file name
	 *
	 * @return the model file name.
	 */
	public String fileName() {
		return definition.fileName();
	}

	/**
	 * Download the model if necessary and verify it
	 *
	 * @param pInteractive - whether the download is interactive.
	 * @param pUserModelsDirectory - the user directory dedicated to model files.
	 * @return this model.
	 * @throws LlmException if the download or verification fails.
	 */
	public LlmEmbeddingModel download(boolean pInteractive, Path pUserModelsDirectory) throws LlmException {
		try {
			try {
				if (pInteractive) {
					// Interactive and headless resolution take the same arguments, including the
					// expected sha256 value.
					this.path = FileHelper.resolveRemoteFile(5, definition.url(), fileName(), null,
							pUserModelsDirectory, definition.sha256(), LlmDownloadLabels.EMBEDDING_MODEL);
				} else {
					this.path = FileHelper.resolveRemoteFileHeadless(5, definition.url(), fileName(), null,
							pUserModelsDirectory, definition.sha256(), LlmDownloadLabels.EMBEDDING_MODEL);
				}
			} catch (IOException primaryFailure) {
				// Only an IOException from the primary source triggers the secondary URL; runtime
				// exceptions propagate directly.
				String secondaryUrl = definition.url2();
				if (secondaryUrl == null) {
					// Without a secondary URL the primary failure is rethrown and wrapped below.
					throw primaryFailure;
				}
				if (pInteractive) {
					// The same file name and sha256 value apply, so the secondary must serve the
					// identical file. If it also fails, its exception is the one wrapped.
					this.path = FileHelper.resolveRemoteFile(5, secondaryUrl, fileName(), null,
							pUserModelsDirectory, definition.sha256(), LlmDownloadLabels.EMBEDDING_MODEL);
				} else {
					this.path = FileHelper.resolveRemoteFileHeadless(5, secondaryUrl, fileName(), null,
							pUserModelsDirectory, definition.sha256(), LlmDownloadLabels.EMBEDDING_MODEL);
				}
			}
		} catch (IOException e) {
			throw new LlmException("Unable to resolve model " + fileName() + ".", e);
		}
		try {
			// The size is checked after resolution; the path field is already set, so path() is
			// non-null even when this check throws.
			if (Files.size(requirePath()) != fileSizeBytes()) {
				throw new LlmException("Unexpected file size for model " + fileName() + ".");
			}
			return this;
		} catch (IOException e) {
			throw new LlmException("Unable to check model " + fileName() + ".", e);
		}
	}

	/**
	 * Return the associated path
	 *
	 * @return the associated path, or {@code null} when the model has not been resolved.
	 */
	@Nullable
	public Path path() {
		return path;
	}

	/**
	 * Return the expected file size
	 *
	 * @return the expected file size.
	 */
	public long fileSizeBytes() {
		return definition.fileSizeBytes();
	}

	/**
	 * Return the model context size
	 *
	 * @return the model context size.
	 */
	public int contextSize() {
		return definition.contextSize();
	}

	/**
	 * Return the embedding dimension
	 *
	 * @return the dimension produced by the model.
	 */
	public int dimension() {
		return definition.dimension();
	}

	/**
	 * Return the associated path or fail if the model was not resolved
	 *
	 * @return the associated path.
	 * @throws LlmException if the model has not been resolved.
	 */
	public Path requirePath() throws LlmException {
		// The path is null until a download call has resolved the file.
		if (path == null) {
			throw new LlmException("Model " + fileName() + " has not been resolved.");
		}
		return path;
	}

}
