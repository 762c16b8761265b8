FreeMarker says hello to ${who}.
