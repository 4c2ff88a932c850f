/*
 * Subclasses FileProvider unchanged, giving a FileProvider class in the app's own package.
 */
package com.gartevia.studios.painaway.Utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
