package com.garmera.hywrecruitmentmanager.editor;

public final class FactionLibrary {
}
