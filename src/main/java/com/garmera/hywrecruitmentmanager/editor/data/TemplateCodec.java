package com.garmera.hywrecruitmentmanager.editor.data;

public final class TemplateCodec {
}
